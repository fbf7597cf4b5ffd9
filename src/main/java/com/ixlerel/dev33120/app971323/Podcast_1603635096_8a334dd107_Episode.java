/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state through two bound services. onStart takes the playlist from the playlist manager, displays
 * the track, binds AudioService and AudioCacheService and registers three local broadcast
 * receivers. onStop saves the cache, unbinds both services and unregisters the receivers, so every
 * bind and registration lives between those two calls. The play and pause buttons and the context
 * and options menus turn user actions into service calls or service intents. Broadcasts from the
 * services feed back into the seek bar, status text, play/pause buttons and menu item visibility,
 * and state broadcasts whose player type is not 2 reset the controls instead of updating them.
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

public class Podcast_1603635096_8a334dd107_Episode extends AndromoActivity
{

	/**
	 * One checker is shared by every instance of this activity; isParentReachable asks it with the
	 * key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Stays -1 until onCreate looks up the category id; showTrack passes it to
	 * AppUtils.getAppName.
	 */
	int contentId = -1;

	/**
	 * May be replaced by the audio service's own instance when both describe the same playlist, so
	 * its current index and state follow what the service is playing.
	 */
	private Playlist playlist;

	/**
	 * Index of the displayed item, or -1 when nothing has been shown yet. Only showTrack assigns a
	 * real index, and only for an index that has an item. It survives recreation through the
	 * "Track" key.
	 */
	private int trackIndex = -1;

	/**
	 * When true the share item is pinned to the action bar; when false onCreateOptionsMenu removes
	 * it.
	 */
	private boolean showShareItem = true;
	/**
	 * Replaced in onStart by the saved preference. The play button and the play context entry pass
	 * it to playTrack, where anything but STREAM makes an uncached remote track download instead
	 * of stream.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Held from onCreateOptionsMenu so visibility can be changed later without a menu reference;
	 * null until the menu is first built, and every user checks for that.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Posts the delayed status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Default text and icon tint, an ARGB value, used until applyToolbarColor replaces it.
	 */
	private int textColor = 0xdfffffff;
	/**
	 * Shared by all instances; when false, the download entries are left out of the context menu
	 * and onPrepareOptionsMenu hides all three cache items.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Flipped on each blinker run so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean timeTextVisible;
	/**
	 * Together with cacheBindRequested, keeps onStart from binding the cache service twice; onStop
	 * clears both after unbinding.
	 */
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;
	private ProgressBar downloadProgressBar;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Null while unbound; almost every method checks it before calling the service.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Reconciles this screen's playlist with the one the audio service already holds, then
	 * refreshes the seek bar, the menu and the paused indicator.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service. If it yields null the method returns
			// before setting serviceConnected, so the connection is not treated as live.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) return;

			serviceConnected = true;
			
			setupSeekBar();
			
			if (playlist != null)
			{
				Playlist 
				servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is free, so the screen's playlist is handed
				// over and claimed with player type 2.
				if (servicePlaylist == null || servicePlaylist.size() == 0) 
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else 
				{
					// check whether the service has the same playlist
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Keeping the service's instance means later index and state reads see the
						// service's live values instead of a separate copy.
						playlist = servicePlaylist;
					}
					else
					{
						// A different playlist that is preparing, playing or paused is left
						// untouched so other playback is not interrupted; any other state lets
						// this playlist replace it.
						PlaybackState serviceState = servicePlaylist.state;
						// check whether the service has paused the playback
						if (serviceState == PlaybackState.Preparing || serviceState == PlaybackState.Playing || serviceState == PlaybackState.Paused)
						{
						}
						else // just set the playlist
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				
				// The go-to-track item depends on the service's playlist, which is only known now.
				supportInvalidateOptionsMenu();
				
				// When the service is paused on the very track shown, stopTimer starts the blinker
				// so the current time flashes as a paused indicator.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem()))
					{
						stopTimer();
					}
				}
				
			}
			else
			{
				// Without its own playlist, the screen adopts the service's only when the service
				// uses player type 2 and the playlist records this activity, either by exact class
				// name or by a recorded name contained in this class name, such as a simple name
				// inside the fully qualified one.
				Playlist 
				servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String activityName = Podcast_1603635096_8a334dd107_Episode.this.getClass().getName();
					if (activityName.equals(servicePlaylist.activityClassName) 
							|| activityName.contains(servicePlaylist.activityName)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
				
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceConnected = false;
			audioService = null;
		}
	};
	
	/**
	 * Loads the persisted cache files, then brings status, saved position and cache menu items up
	 * to date for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceConnected = true;
			
			if (audioCacheService != null) {
				// explicitly load persisted cache state
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1603635096_8a334dd107_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusForFile(item.uri);
						// Saved progress is restored only when the service is not on this track of
						// this playlist; otherwise the service's own position is left in place.
						if (audioService == null || (playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) || audioService.currentTrackIndex != trackIndex) 
						{
							restoreSavedProgress(item.uri);
						}
					}
					// Download, cancel and delete visibility all need cache state, so they are
					// refreshed as soon as the service is reachable.
					updateCacheMenuItems();
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each run toggles the current-time view. stopTimer starts the blinker, and startTimer stops
	 * it and forces the view visible again.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() 
	{
        @Override
        public void run() {
        	 if (currentTimeView != null) {
	        	 currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
	             timeTextVisible = !timeTextVisible;
        	 }
        }
    });
	
	/**
	 * Polls the service once a second while it plays, moving the seek bar only when the service is
	 * on this track of this playlist.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isPlaylistTrackBeingPlayed = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				if (isPlaylistTrackBeingPlayed)
				{
					int audioServicePosition = audioService.getCurrentPosition();
					// A zero or negative position shows 0:00 instead of a formatted time.
					if (audioServicePosition > 0) {
						seekBar.setProgress(audioServicePosition);
						setCurrentTimeText(TimeFormatter.formatMillis(audioServicePosition));
					}
					else 
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Rescheduling only while playing means a pause ends the loop; setupSeekBar,
				// called on each Playing state, posts it again.
				if (audioService.isPlaying()) 
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Handles a new intent for an existing instance: the manager's current playlist replaces the
	 * field when present, and a TRACK_INDEX other than -1 switches the display to that track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist newPlaylist = Podcast_1603635096_8a334dd107_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (newTrackIndex != -1)
			{
				showTrack(newTrackIndex);
			}
		}

	}
	
	/**
	 * Lazily finds the seek bar; onStop clears the field so the next call looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Sets visibility of the download, cancel and delete items from the cache state of the shown
	 * track, and invalidates the menu only when at least one item actually changed. Without a
	 * cache service or playlist all three are hidden.
	 */
	private void updateCacheMenuItems() 
	{
		boolean menuRedrawRequired = false;
		
		if (audioCacheService != null && playlist != null) {
			String trackUrl = getCurrentFileUrl();
			
			AudioItem item = playlist.getItem(trackIndex);
			// Only downloadable tracks that are not yet cached get download or cancel entries;
			// cached remote tracks get the delete entry.
			boolean isDownloadableTrack = item != null && item.isRemote() && !audioCacheService.hasCachedFile(trackUrl);
			// download
			if (downloadItem != null)
			{
				boolean previousVisible = downloadItem.isVisible();
				boolean isVisible = isDownloadableTrack && canDownload(trackUrl);
				
				if (previousVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					menuRedrawRequired = true;
				}
			}
			// cancel
			if (cancelDownloadItem != null)
			{
				boolean previousVisible = cancelDownloadItem.isVisible();
				// Here cancel shows only while DOWNLOADING; onPrepareOptionsMenu also shows it for
				// QUEUED.
				boolean isVisible = isDownloadableTrack && isDownloading(trackUrl);
				
				if (previousVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					menuRedrawRequired = true;
				}
			}
			// delete
			if (deleteItem != null)
			{
				boolean previousVisible = deleteItem.isVisible();
				// Unlike onPrepareOptionsMenu, this path does not consult downloadsEnabled.
				boolean isVisible = item != null && item.isRemote() && audioCacheService.hasCachedFile(trackUrl);
				
				if (previousVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					menuRedrawRequired = true;
				}
			}
		}
		else {
			// download
			if (downloadItem != null)
			{
				boolean previousVisible = downloadItem.isVisible();
				boolean isVisible = false;
				
				if (previousVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					menuRedrawRequired = true;
				}
			}
			// cancel
			if (cancelDownloadItem != null)
			{
				boolean previousVisible = cancelDownloadItem.isVisible();
				boolean isVisible = false;
				
				if (previousVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					menuRedrawRequired = true;
				}
			}
			// delete
			if (deleteItem != null)
			{
				boolean previousVisible = deleteItem.isVisible();
				boolean isVisible = false;
				
				if (previousVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					menuRedrawRequired = true;
				}
			}
		}
		
		if (menuRedrawRequired) {
			supportInvalidateOptionsMenu();
		}	
	}

	/**
	 * The cache service's status wins unless it is NONE; then the caller's default is used. For
	 * example, a playing track whose file is DOWNLOADED shows DOWNLOADED, while one with NONE
	 * shows PLAYING. Without a bound service the default is always returned.
	 */
	private CacheStatus resolveCacheStatus(String url, CacheStatus defaultStatus) 
	{
		CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(url) : CacheStatus.NONE;
		if (status != CacheStatus.NONE) {
			return status;
		}
		else 
		{
			return defaultStatus;
		}
	}

	/**
	 * A color of -1 asks for the text color of the toolbar_theme attribute; if that attribute
	 * resolves to nothing, textColor keeps its previous value. The resulting color then tints the
	 * play and pause icons with SRC_IN and colors the time, status, track and date texts.
	 */
	private void applyToolbarColor(int color) {
		
		if (color == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				 color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
				 textColor = color;
			}
		}
		else 
		{
			textColor = color;
		}
		
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(textColor);
		}
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(textColor);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(textColor);
		}

		TextView titleView = (TextView) findViewById(R.id.track_text);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		TextView category = (TextView) findViewById(R.id.date_text);
		if (category != null) {
			category.setTextColor(textColor);
		}
		
		
	}
	
	/**
	 * A swatch color of -1 leaves the control and header backgrounds alone. The text color is
	 * handed on unchanged, so a text color of -1 also falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			
			toolbarColor = color;
			
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);

	}
	
	/**
	 * startService is always sent so the service receives the play intent and keeps running after
	 * unbinding. Binding is requested only when not connected; when already connected the seek bar
	 * is refreshed directly, because no connection callback will follow.
	 */
	private void startAndBindAudio(Intent serviceIntent) {
		startService(serviceIntent);
		if (!serviceConnected)
		{
			serviceBindRequested = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else 
		{
			setupSeekBar();
		}		
	}

	/**
	 * Skips ids already present so repeated calls never add an entry twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its label.
	 */
	private void showCacheStatus(CacheStatus status)
	{
		if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
		{
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) 
			{
				statusView.setText("");
			}
			else 
			{
				statusView.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Starts the shown track from a local file, asset or cached copy, by streaming, or by
	 * downloading it first, depending on the cache and the requested type. Nothing happens unless
	 * trackIndex is valid in the playlist.
	 */
	private void playTrack(PlayerType type)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null) {
				// The playlist is pushed to the service on every play request, replacing whatever
				// it held.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Local files and assets skip the cache check and play directly.
				if (item.isLocalFile() || item.isAsset())
				{
					Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
					// The seek bar may already show saved progress, so playback resumes there, and
					// the same position is stored back in the cache.
					int position = getSeekProgress();
					serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", position);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(item.uri, position);
					}
					// show status
					CacheStatus status = CacheStatus.PLAYING;
					showCacheStatus(status);
					startAndBindAudio(serviceIntent);
					
				}
				else if (!item.isLiveStream() && item.isRemote())
				{
					// check whether the file is cached
					if (audioCacheService != null)
					{
						// A cached copy is played whatever type was requested.
						if (audioCacheService.hasCachedFile(item.uri))
						{
							Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
							int position = getSeekProgress();
							serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", position);
							audioCacheService.setProgress(item.uri, position);
							// show status
							CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) 
									&& audioService.isStreaming()
									? CacheStatus.STREAMING : CacheStatus.PLAYING;
							// STREAMING is shown only when the service is already streaming this
							// same file; otherwise PLAYING.
							showCacheStatus(status);
							
							startAndBindAudio(serviceIntent);
						}
						else if (type == PlayerType.STREAM)
						{
							// Not cached and STREAM requested, so the remote URI is played
							// directly.
							Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
							int position = getSeekProgress();
							serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", position);
							audioCacheService.setProgress(item.uri, position);
							// show status
							CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) 
									&& audioService.isPlayingLocalFile()
									? CacheStatus.PLAYING : CacheStatus.STREAMING;
							// Mirror of the cached case: PLAYING only when the service already
							// plays this file from local storage, otherwise STREAMING.
							showCacheStatus(status);

							startAndBindAudio(serviceIntent);
						}
						else 
						{
							// Any other type means download first; canDownload refuses while the
							// file is queued, downloading, downloaded or playing.
							if (canDownload(item.uri))
							{
								String url = item.uri;
								if (url != null && url.length() > 0)
								{
									// make sure external storage is available
									if (StorageUtils.isAvailable())
									{
										// save current position if it's being played
										audioCacheService.setProgress(item.uri, getSeekProgress());
										// start the download
										boolean status = audioCacheService.download(url, true);
										// A false return means the download could not be started,
										// reported with a toast.
										if (!status)
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}								
								}

							}
						}
					}
					else 
					{
						// Remote tracks need the cache service to choose between cache, stream and
						// download, so without it nothing plays.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
				
		}
				
	}
		
	/**
	 * Set when a bind to the audio service has been asked for, so onStart does not bind again
	 * before the connection arrives; onStop resets it.
	 */
	private boolean serviceBindRequested;

	private boolean serviceConnected;
	
	/**
	 * finish is called before the base handling.
	 */
	@Override
	public void onBackPressed()
	{
	    finish();
	    super.onBackPressed();
	}
	
	/**
	 * Handles the ids added by onCreateContextMenu: 11 to 13 and 19 manage the download cache, 14
	 * to 18 control playback.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 14: 
				// Stream always streams an uncached remote track, whatever the saved player type.
				playTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 15: // play (file type)
				playTrack(playerType);
				getActivityTitleForAnalytics();
				return true;
			case 16: // pause
				// Pause applies only when the service is on this track of this playlist.
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				return true;
			case 17: // stop
				// Stop is sent whenever the service holds this playlist, even if it is playing a
				// different track.
				if (isServicePlayingPlaylist())
				{
					Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			case 18: // rewind
				if (isServicePlayingPlaylist())
				{
					// Seeks the service's current track to the start and clears the saved progress
					// of the playlist's current item, which may differ from the shown one; the
					// seek bar is reset only when they are the same.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							audioCacheService.setProgress(item2.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}					
				}
				return true;
			case 11: // download and play
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null)
					{
						// The request code goes with the pending play intent; PendingIntents that
						// differ only in extras are told apart by their request code.
						int requestCode = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast_1603635096_8a334dd107.createPendingPlay(this, playlist, trackIndex, item2.title, requestCode);
						if (audioCacheService != null) 
						{
							// With the service bound, the download is requested directly with
							// autoplay on, carrying the pending intent that plays this track when
							// it finishes.
							audioCacheService.download(getCurrentFileUrl(), false, true, autoPlayIntent);
						}
						else 
						{
							// Unbound, the same request is sent as a DOWNLOAD intent with the URI,
							// autoplay flag and pending intent as extras.
							Intent cacheServiceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUrl());
							cacheServiceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
							cacheServiceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(cacheServiceIntent);
						}
						getActivityTitleForAnalytics();
					}
				}				
				
				return true;
			case 12: // download
				if (audioCacheService != null) 
				{
					audioCacheService.download(getCurrentFileUrl(), false);
				}
				else 
				{
					Intent cacheServiceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUrl());
					cacheServiceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
					startService(cacheServiceIntent);
				}
				
				return true;
			case 13: // cancel
				// Cancel needs the bound service; there is no intent fallback.
				if (audioCacheService != null) 
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case 19: // delete
				if (audioCacheService != null) 
				{
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				}
				else 
				{
					Intent cacheServiceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUrl());
					startService(cacheServiceIntent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Inflates the control strip, wires the play, pause and button-area listeners and context
	 * menu, and restores the track index.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1603635096_8a334dd107_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated layout keep the id declared in episode_controls instead of
			// taking the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The play button, pause button and button area all open the same context menu on long
		// press.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}		
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) 
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) 
		{
			registerForContextMenu(buttonsView);
		}
		
		if (contentId == -1)
		{
			// Resolved only while still -1, so a value already set is kept.
			contentId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107");
		}

		if (savedInstanceState != null)
		{
			// The restored index is what onStart uses to show the track again, since showTrack
			// needs a playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				// show the track
				showTrack(trackIndex);
			}
		}

		// Only when a playlist exists and no index was restored does the intent's TRACK_INDEX pick
		// the track.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1603635096_8a334dd107_PlaylistManager.getCurrentPlaylist();
				
				// show the index track
				showTrack(index);
			}
		}
		
		View adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 resolves the text color from the toolbar theme until a swatch arrives.
		applyToolbarColor(-1);
	}
	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		View adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Entries depend on the cache and playback state of the shown track and are built only when
	 * both the cache service and a playlist are available.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Remote tracks not yet cached get download, cancel and stream choices; all other
			// tracks get plain play controls.
			if (item != null && item.isRemote() && !audioCacheService.hasCachedFile(getCurrentFileUrl()))
			{
				if (downloadsEnabled && canDownload(getCurrentFileUrl()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				boolean menuStream = false;
				// check whether the track is eligible for streaming
				CacheStatus status = CacheStatus.NONE;
				String url = getCurrentFileUrl();
				if (audioCacheService != null) {
					status = audioCacheService.getStatus(url);
					// Stream is offered only when the file is in none of the active states; for
					// example NONE or CANCELLED offers it, DOWNLOADING or PAUSED does not.
					menuStream = (status != CacheStatus.STREAMING 
						&& status != CacheStatus.DOWNLOADING 
						&& status != CacheStatus.DOWNLOADED 
						&& status != CacheStatus.PLAYING
						&& status != CacheStatus.PAUSED);
				}
				if (menuStream) addMenuItem(menu, 14, R.string.audio_context_menu_stream); 
				// isPlayingCurrentTrack is false without a service, so audioService is
				// dereferenced only once it is known to be set.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) 
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) 
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else 
			{
				// With no service, isPlayingCurrentTrack returns false, so the condition
				// short-circuits and play is always added.
				if (audioService == null) 
				{
					
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) 
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					
				}
				else 
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) 
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) 
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) 
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered only once the seek bar has moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			
			// Delete appears for any cached copy, local or remote.
			if (audioCacheService.hasCachedFile(getCurrentFileUrl()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the four items whose visibility changes later, and pins or removes the
	 * share item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareItem) 
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) 
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}			
			if (shareItem != null) 
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}				

		}
		else 
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			// Builds "title (author, category, date) uri", leaving out missing parts. For example,
			// title "Ep", author "Ann", no category and a parseable date give "Ep (Ann, short
			// date) uri". A date that fails to parse is dropped, so a track with only such a date
			// yields "Ep () uri".
			case R.id.share:
				String title = "";
				String subject = getTitle().toString();
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						title = trackItem.title;
						String author = trackItem.artist;
						String category = trackItem.album;
						String date = trackItem.date;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasCategory = category != null && category.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasAuthor || hasCategory || hasDate)
						{
							title += " (";
							// append author
							if (hasAuthor)
							{
								title += author;
								if (hasCategory) {
									title += ", " +category;
								}
								if (hasDate) 
								{
									Date pubDate = DateParser.parse(date);
									if (pubDate != null) 
									{
										title += ", "+DateUtils.formatDateTime(this, pubDate.getTime(), 
												 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else 
							{
								if (hasCategory) 
								{
									title += category;
									if (hasDate) 
									{
										Date pubDate = DateParser.parse(date);
										if (pubDate != null) 
										{
											title += ", "+DateUtils.formatDateTime(this, pubDate.getTime(), 
													 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}

								}
							}
							// the date alone, when neither author nor category was appended
							if (hasDate && !hasAuthor && !hasCategory) 
							{
								Date pubDate = DateParser.parse(date);
								if (pubDate != null) 
								{
									title += DateUtils.formatDateTime(this, pubDate.getTime(), 
											 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							
							title += ")";
						}
						
						title += " ";
						title += trackItem.uri;
					}
					// When the playlist has no item at trackIndex, title is still empty and
					// becomes the subject.
					subject = title;
				}
				
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The share text is the listening_to string with the subject inserted.
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				startActivity(sharingIntent);
				
				return true;
			case R.id.goto_current_track:
				
				if (playlist != null) 
				{
					int currentTrackIndex = playlist.getCurrentIndex();
					// -1 means the playlist has no current track, which is reported by toast.
					if (currentTrackIndex != -1) 
					{
						showTrack(currentTrackIndex);
					}
					else 
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else 
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) 
				{
					audioCacheService.download(getCurrentFileUrl(), false);
				}
				else 
				{
					Intent cacheServiceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUrl());
					cacheServiceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
					startService(cacheServiceIntent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) 
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) 
				{
					audioCacheService.deleteCachedFile(getCurrentFileUrl());
				}
				else 
				{
					Intent cacheServiceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUrl());
					startService(cacheServiceIntent);
				}
				return true;	
			// Same steps as the rewind context entry.
			case R.id.rewind:
				if (isServicePlayingPlaylist())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							audioCacheService.setProgress(item2.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}					
				}
				return true;
			case R.id.stop:
				if (isServicePlayingPlaylist())
				{
					Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}


	/**
	 * Recomputes visibility on every menu preparation. Go-to-track shows only when the service
	 * holds this playlist, its current index is set and it differs from the shown track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isPlaylistServiceItem = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(isPlaylistServiceItem && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				goToTrackItem.setVisible(false);
			}
		}
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String trackUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadableTrack = item != null && item.isRemote() && !audioCacheService.hasCachedFile(trackUrl);
			
			if (downloadItem != null) downloadItem.setVisible(isDownloadableTrack && canDownload(trackUrl));
			// Unlike updateCacheMenuItems, cancel also shows for QUEUED files here.
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(isDownloadableTrack && isQueuedOrDownloading(trackUrl));
			if (deleteItem != null) deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasCachedFile(trackUrl));
		}
		else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate as the track to show again.
		outState.putInt("Track", trackIndex);
		
	}

	@Override
	protected boolean isDetailActivity() 
	{
		return true;
	}	

	/**
	 * Picks the playlist and track, reads the player type preference, binds both services if not
	 * already bound, and registers the three receivers; onStop undoes the binds and registrations.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			// An existing playlist, for example one adopted from the service, is kept.
			playlist = Podcast_1603635096_8a334dd107_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			if (trackIndex != -1) 
			{
				showTrack(trackIndex);
			}
			else 
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}
		
		// Read on every start so a preference change takes effect when returning to this screen.
		playerType = PodcastPreferences.getPlayerType(this);

		// connect to the audio service
		if (!serviceConnected && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent audioServiceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			// The audio service is only bound here, not started; startAndBindAudio starts it when
			// playback is requested.
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// connect to the audio cache service
		if (!cacheServiceConnected && !cacheBindRequested)
		{
			cacheBindRequested = true;

			Intent cacheServiceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it; BIND_IMPORTANT raises its priority while bound.
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
		}
		else if (cacheServiceConnected && audioCacheService != null) {
			// ensure that cache is loaded
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast_1603635096_8a334dd107_cache.dat");
		}
		
		if (audioReceiver == null) 
		{
			// Each receiver is created and registered once per start; the null check pairs with
			// the reset to null in onStop.
			IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloadReceiver == null) 
		{
			IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}
		if (cacheReceiver == null) 
		{
			IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Runs even before the service connects; without a service it only finds the view, and the
		// connection callback calls it again.
		setupSeekBar();
	}
	
	/**
	 * Applies the service's current playback state to the controls the same way a STATE_CHANGED
	 * broadcast would. When the service is on another track the controls are reset to idle.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService == null) return;
		if (!isPlayingCurrentTrack())
		{
			updatePlayPauseButtons(false);
			setupSeekBar();
			startTimer();
			return;
		}
		// update play pause, seekbar and cache status
		updatePlayPauseButtons(audioService.isPlaying());
		PlaybackState state = audioService.getPlaybackState();
		
		String currentFileUrl;
		
		// Playing reloads seek bar range and position, restarts polling once prepared, and shows
		// the cache status, or PLAYING when the cache has none.
		if (state == PlaybackState.Playing) 
		{
			setupSeekBar();
			startTimer();
			
			currentFileUrl = getCurrentFileUrl();
			CacheStatus status = resolveCacheStatus(currentFileUrl, CacheStatus.PLAYING);
			showCacheStatus(status);								
		}
		else if (state == PlaybackState.Paused)
		{
			// Paused starts the blinker and shows PAUSED.
			stopTimer();
						
			CacheStatus status = CacheStatus.PAUSED;
			showCacheStatus(status);
		}
		else if (state == PlaybackState.Stopped) 
		{
			// Stopped puts the position back to 0:00 and shows the cache status, or STOPPED, which
			// clears the text.
			resetProgress();
			startTimer();
			
			currentFileUrl = getCurrentFileUrl();
			CacheStatus status = resolveCacheStatus(currentFileUrl, CacheStatus.STOPPED);
			showCacheStatus(status);						
		}
		else if (state == PlaybackState.Preparing)
		{
			// Preparing shows buffering only for a remote track with no cached copy.
			startTimer();
			// show buffering
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) 
				{
					if (item.isRemote() && (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri))) 
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void resetProgress() 
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Saves cache state while the service reference is still set, then unbinds both services and
	 * unregisters the receivers, resetting each flag so onStart can bind and register again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		AudioCacheService.requestSave(this,
				this.audioCacheService);
		
		if (serviceConnected)
		{
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceConnected)
		{
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared views are looked up again on next use.
		statusView = null;
		seekBar = null;

	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1603635096_8a334dd107_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	/**
	 * True when the service holds this playlist, regardless of which track it plays.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String fileUrl) 
	{
		if (audioCacheService == null) return false;
		return audioCacheService.getStatus(fileUrl) == CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Compares the playlist's own current index, not the service's, with the shown track.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String fileUrl) 
	{
		if (audioCacheService == null) return false;
		CacheStatus status = audioCacheService.getStatus(fileUrl);
		
		return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
	}
	
	/**
	 * True when the service is on the shown track of this playlist, whether playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentTrack() 
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private boolean isCurrentFile(String fileUrl) 
	{
		// Empty or null URLs never match, so a missing track never counts as current.
		return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
	}

	private CacheStatus getCacheStatus(String fileUrl)
	{
		if (audioCacheService != null)
		{
			return audioCacheService.getStatus(fileUrl);
		}
		return CacheStatus.NONE;
	}
	
	/**
	 * Shows exactly one of play and pause and makes a tap on the button area perform the other
	 * action.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) 
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private String getCurrentFileUrl() 
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		// Returned when no item is shown.
		return "";
	}

	/**
	 * Marks the file PAUSED in the cache before sending the PAUSE intent, and does nothing when
	 * the service is on another track.
	 */
	private void pausePlayback() 
	{
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) 
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
			}
			Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(serviceIntent);
			
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
		{
			statusView.setText(message);
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeText);
	}

	/**
	 * Re-finds the seek bar and fills it from the service when it is prepared on this track,
	 * otherwise from saved progress, then installs the drag listener and sets the play/pause
	 * buttons.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isPlaylistTrackBeingPlayed = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isPlaylistTrackBeingPlayed)
			{
				// Max and progress both come from the service in milliseconds.
				seekBar.setMax(audioService.getDuration());
				int audioServicePosition = audioService.getCurrentPosition();
				if (audioServicePosition > 0) {
					seekBar.setProgress(audioServicePosition);
					setCurrentTimeText(TimeFormatter.formatMillis(audioServicePosition));
				}
				else 
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int audioServiceDuration = audioService.getDuration();
				setTotalTimeText(audioServiceDuration > 0 ? TimeFormatter.formatMillis(audioServiceDuration) : "0:00");
				if (audioService.isPlaying())
				{
					// Starts the once-a-second progress updater.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else 
			{
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null)
				{
					// Saved progress comes from the cache; with no service or item the bar is just
					// zeroed.
					int savedPosition = audioCacheService.getProgress(item.uri);
					
					if (savedPosition > 0)
					{
						seekBar.setProgress(savedPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}					
				}
				else 
				{
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the previous one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags act: they seek the service when it is on this track, and
					// always update the time text and saved progress, so a drag while idle sets
					// where the next play starts.
					if (fromUser && audioService != null)
					{
						boolean isPlaylistTrackBeingPlayed = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (isPlaylistTrackBeingPlayed)
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUrl(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar arg0)
				{
				}

			});	
			// Pause shows only when the service is playing and on this track.
			updatePlayPauseButtons(audioService.isPlaying() && isPlaylistTrackBeingPlayed);
		}
	}
	
	/**
	 * Refuses without a cache service and while the file is queued, downloading, downloaded or
	 * playing; NONE, CANCELLED or ERROR allow it.
	 */
	private boolean canDownload(String fileUrl)
	{
		if (audioCacheService == null) return false;
		CacheStatus status = audioCacheService.getStatus(fileUrl);
		return !(status == CacheStatus.QUEUED 
				|| status == CacheStatus.DOWNLOADING
				|| status == CacheStatus.DOWNLOADED
				|| status == CacheStatus.PLAYING);
	}

	/**
	 * Switches the display to the item at index, filling text, status, progress and menus. An
	 * index with no item leaves everything, including trackIndex, unchanged.
	 */
	private void showTrack(int index)
	{
		
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String artTitle = "";
				String date = "";
				
				// A parseable date is shown relative to now; an unparseable one is shown as given.
				if (item.date != null && item.date.length() > 0) 
				{
					Date dc = DateParser.parse(item.date);
					Date currentDate = new Date();
					if (dc != null) 
					{
						date = DateUtils.getRelativeTimeSpanString(dc.getTime(),
			        			currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else 
					{
						date = item.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) titleView.setText(title);
				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// Positions are shown one-based, so index 0 of a 12-item playlist reads as 1
					// of 12.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null)
					{
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackView != null) trackView.setVisibility(View.GONE);
				}
				
				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) 
				{
					if (dateView != null) 
					{
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else 
				{
					if (dateView != null) dateView.setVisibility(View.GONE);
				}
							
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				// A null description shows the no_description text.
				if (descriptionView != null) descriptionView.setText(description == null ? getString(R.string.no_description) : description);

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artist = (TextView) findViewById(R.id.artist_text);
				// artTitle is not filled in here, so the artist heading, line and text are hidden.
				boolean hasData = artTitle.length() > 0;
				if (hasData) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artist != null) 
					{
						artist.setText(artTitle);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else 
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artist != null) artist.setVisibility(View.GONE);
				}
				
				// refresh status
				updateStatusForFile(item.uri);

				// hide progress
				if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) hideDownloadProgress();
				// display saved progress
				restoreSavedProgress(item.uri);
				// set total time
				if (item.duration > 0) 
				{
					// item.duration is in seconds; the bar max is scaled to milliseconds to match
					// service positions, so 1800 s gives a max of 1800000.
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) 
					{
						seekBar.setMax(item.duration * 1000);
					}
				}
				
				updateGoToTrackItem();
				updateCacheMenuItems();
				// Runs last so live service state overrides the saved progress and status shown
				// above.
				refreshPlaybackUi();
				
				getActivityTitleForAnalytics();
				String activity = "Podcast ("+AppUtils.getAppName(this, contentId)+")";
			}
		}
		
	}

	/**
	 * Only a positive saved position moves the bar; zero leaves the current display.
	 */
	private void restoreSavedProgress(String fileUrl) 
	{
		if (audioCacheService != null) 
		{
			int savedPosition = audioCacheService.getProgress(fileUrl);
			
			if (savedPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(savedPosition);
				setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
			}
		}
	}

	private void hideDownloadProgress() 
	{
		if (downloadProgressBar == null) downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		
		if (downloadProgressBar != null) 
		{
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	private void updateStatusForFile(String fileUrl) 
	{
		if (audioCacheService != null) 
		{
			CacheStatus status = audioCacheService.getStatus(fileUrl);
			showCacheStatus(status);
		}
	}

	/**
	 * Invalidates the menu only when the item's visibility changes.
	 */
	private void updateGoToTrackItem() 
	{
		if (goToTrackItem != null)
		{
			boolean previousVisible = goToTrackItem.isVisible();
			boolean isVisible = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack();
			
			if (previousVisible != isVisible) {
				goToTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
 	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	
	/**
	 * Does nothing until currentTimeView has been looked up.
	 */
	private void startTimer()
	{
		if (blinkTimer != null && currentTimeView != null) 
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starting the blinker makes the current time flash.
	 */
	private void stopTimer()
	{
		if (blinkTimer != null)	
		{
			blinkTimer.start();
		}
	}
	
	private class PlayClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// Plays with the saved player type, unlike the stream context entry.
			playTrack(playerType);
			getActivityTitleForAnalytics();

		}

	};
	
	private class PauseClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}

	};
	
	@Override
	public String[] getParentClassNamesArray() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() 
	{
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * Keeps the controls in step with audio service broadcasts for state, position, track and
	 * errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
				
				// A state counts only when it has player type 2 and is for the playlist's current
				// item at the shown index; anything else, including another track of this
				// playlist, resets the controls to idle.
				AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
				// only states of the track shown here are applied
				if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex
						 || !currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// reset ui
					resetProgress();
					updatePlayPauseButtons(false);
					startTimer();
					return;
				}
				
				// valueOf throws for a null or unknown name, so STATE carries an PlaybackState
				// constant name.
				PlaybackState audioState = PlaybackState.valueOf(state);
				// refresh ui
				updatePlayPauseButtons(audioState == PlaybackState.Playing);

				String currentFileUrl;
				
				if (audioState == PlaybackState.Playing) 
				{
					setupSeekBar();
					startTimer();
					
					currentFileUrl = getCurrentFileUrl();
					CacheStatus status = resolveCacheStatus(currentFileUrl, CacheStatus.PLAYING);
					showCacheStatus(status);								
				}
				else if (audioState == PlaybackState.Paused)
				{
					stopTimer();
					
					CacheStatus status = CacheStatus.PAUSED;
					showCacheStatus(status);
				}
				else if (audioState == PlaybackState.Stopped) 
				{
					resetProgress();
					startTimer();
					
					currentFileUrl = getCurrentFileUrl();
					CacheStatus status = resolveCacheStatus(currentFileUrl, CacheStatus.STOPPED);
					showCacheStatus(status);
					
				}
				else if (audioState == PlaybackState.Preparing)
				{
					startTimer();
					// show buffering
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) 
						{
							if (item.isRemote() && (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri))) 
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				
				// Go-to-track is refreshed on Playing because the service may have moved to
				// another track.
				if (PlaybackState.valueOf(state) == PlaybackState.Playing)
				{
					updateGoToTrackItem();
				}

			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");

				// update progress only when we're broadcasted of our own file
				if (isCurrentFile(file))
				{
					// The reported position is also stored as saved progress for this file.
					int position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
				}
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update here
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) 
			{
				int index = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
				// The display follows the service's track change only when the service holds this
				// playlist.
				if (index != trackIndex && isServicePlayingPlaylist()) {
					// Switch the currently displayed track
					showTrack(index);
				}
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
				// ERROR is shown only while the service is bound.
				if (audioService != null) {
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts about the shown file by updating status text, progress
	 * bar and cache menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				// DOWNLOADING only refreshes the menu items.
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) 
				{
					updateCacheMenuItems();
				}
				return;
			}
			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) 
					|| "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				// Both a finished download and a file already in the cache hide the progress bar
				// and mark the file DOWNLOADED.
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) 
				{
					hideDownloadProgress();
					updateCacheMenuItems();	
					showCacheStatus(CacheStatus.DOWNLOADED);
					if (playlist != null && audioCacheService != null)
					{
						// Unless the audio service is on this track the position is -1, and the
						// status is set without a position.
						int position = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
						if (position != -1)
						{
							audioCacheService.setProgress(fromUrl, position, CacheStatus.DOWNLOADED);
						}
						else
						{
							audioCacheService.setStatus(fromUrl, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) 
				{
					// Shows the deleted status, then 4500 ms later restores the playback or cache
					// status and refreshes the menu items.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								// The delayed run reads the services at that moment, since either
								// may have disconnected meanwhile.
								if (audioService != null) 
								{
									if (audioService.isPlaying())
									{
										showCacheStatus(CacheStatus.PLAYING);
									}				
									else if (audioService.isPaused())
									{
										showCacheStatus(CacheStatus.PAUSED);
									}				
									else if (audioCacheService != null) 
									{
										showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
									}
								}
								else if (audioCacheService != null)
								{
									showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
								}

								updateCacheMenuItems();

							}
						}, 4500);						
					}
					Toast.makeText(Podcast_1603635096_8a334dd107_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) 
			{
				String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) 
				{
					showCacheStatus(CacheStatus.CANCELLED);
					updateCacheMenuItems();	
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) 
			{
				String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) 
				{
					String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else 
					{
						showCacheStatus(CacheStatus.ERROR);
					}
					updateCacheMenuItems();	
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) 
			{
				String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				// update status only when we're broadcasted of our own file
				if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) 
				{
					String state = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
					if (state != null) 
					{
						// valueOf throws for unknown names, so STATUS must carry a CacheStatus
						// constant name.
						CacheStatus status = CacheStatus.valueOf(state);
						showCacheStatus(status);
						updateCacheMenuItems();	
					}
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) 
			{
				String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
				if (fileName != null && ( 
						fileName.equals("audio_cache.dat") 
						|| fileName.equals("Podcast_1603635096_8a334dd107_cache.dat"))
				) {
					// Refreshes the menu once either of the two cache files loaded by
					// cacheConnection has been loaded.
					updateCacheMenuItems();	
				}				
			}

		}
	}
	
	/**
	 * Shows download progress, cancellation and errors for the shown file from the file
	 * downloader's broadcasts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) 
				{
					long progressBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);
					// With a known total the text shows progress of total and the bar is scaled
					// with toProgressValue; with a total of 0 only the byte count is shown.
					if (totalBytes > 0) 
					{
						String statusText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, 
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(statusText);
						
						int value = TimeFormatter.toProgressValue(progressBytes);
						int progressMax = TimeFormatter.toProgressValue(totalBytes);
						
						if (downloadProgressBar == null) downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgressBar != null) 
						{
							downloadProgressBar.setMax(progressMax);
							downloadProgressBar.setProgress(value);
							// The bar stays visible until value reaches max, so it hides once
							// progress equals the total.
							downloadProgressBar.setVisibility(value < progressMax ? View.VISIBLE : View.GONE);
						}
					}
					else 
					{
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) 
			{
				String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) 
				{
					showCacheStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) 
			{
				String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) 
				{
					String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else 
					{
						showCacheStatus(CacheStatus.ERROR);
					}
					// Errors hide the progress bar whatever message is shown.
					hideDownloadProgress();
					updateCacheMenuItems();	
				}
			}

		}
	}
	
}
