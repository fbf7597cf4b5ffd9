/*
 * Shows one podcast episode from the loaded playlist and drives its playback and offline download
 * through two bound services: AudioService plays audio, and AudioCacheService keeps downloads,
 * stored positions and per-file statuses. onStart loads the playlist, binds both services and
 * registers three local broadcast receivers. onStop saves the cache, unbinds and unregisters, so
 * each onStart sets all of this up again. User actions from the play and pause buttons, the
 * options menu and the context menu go to playTrack, pausePlayback or the cache service.
 * Broadcasts from the services flow back into the seek bar, time labels, status text and menu
 * visibility. trackIndex names the shown item, and most checks compare it with the service's
 * playlist and current track.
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

public class Podcast_1603634806_d5e9645e58_Episode extends AndromoActivity {

	/**
	 * Static switch for downloads. While false, onPrepareOptionsMenu hides the download, cancel
	 * and delete options, and the context menu leaves out its two download entries.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getCategoryId. showTrack later passes
	 * it to AppUtils.getAppName.
	 */
	int activityIndex = -1;
	
	/**
	 * Shared by every instance. isParentReachable passes it this activity and the string
	 * "material".
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	
	private AudioService audioService;
	/**
	 * serviceBindPending is set before bindService and cleared in onStop. Together with
	 * audioServiceConnected, it keeps onStart from binding a second time while a connection is
	 * still pending.
	 */
	private boolean audioServiceConnected, serviceBindPending;
	
	private AudioCacheService audioCacheService;
	/**
	 * Same pending-bind pattern as the audio service flags, applied to the cache service binding
	 * in onStart.
	 */
	private boolean cacheServiceConnected, cacheServiceBindPending;
	
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	/**
	 * onServiceConnected may swap this reference for the service's own instance when both hold the
	 * same list. After that, getCurrentIndex on it reflects the service.
	 */
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, -1 until showTrack accepts an index. It is
	 * saved under "Track" and compared against audioService.currentTrackIndex to decide whether
	 * playback belongs to this screen.
	 */
	private int trackIndex = -1;
	private int toolbarColor;
	private boolean shareEnabled = true;
	/**
	 * Default play mode, reread from PodcastPreferences in each onStart. In playTrack, STREAM
	 * plays an uncached remote item directly, and any other value starts a download instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Created with the activity on the main thread. The DELETED branch of the cache receiver uses
	 * it to restore the status text after a delay.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Options menu items cached in onCreateOptionsMenu so updateMenuItems and updateGotoTrackItem
	 * can change visibility later. They stay null until the menu has been created.
	 */
	private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	
	private ProgressBar downloadProgress;
	
	private SeekBar seekBar;
	
	private TextView timeCurrentView, timeTotalView, statusTextView;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	/**
	 * Flipped by blinkTimer on each tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean timeTextVisible;
	
	/**
	 * Tint for the play and pause icons and the header texts until applyToolbarColor replaces it
	 * with a theme or swatch colour.
	 */
	private int statusColor = 0xdfffffff;

	@Override protected boolean isDetailActivity() { return true; }
	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected void setContentView() { setContentView(R.layout.audio_episode_main); }
	@Override protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast_1603634806_d5e9645e58_activity_title); }
	@Override protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1603634806_d5e9645e58_activity_title);
		
		// The control strip is inflated from episode_controls into the music_controls stub. NO_ID
		// keeps the inflated root's own id, and a stub that yields no view is hidden.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}
		
		// Context menus are registered on play, pause and the buttons container, so a long press
		// on any of them reaches onCreateContextMenu. The fields are also filled lazily in
		// updatePlayPauseButtons.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);
		
		if (activityIndex == -1) {
			activityIndex = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1603634806_d5e9645e58");
		}
		
		// The index saved under "Track" is restored here. onStart shows it once the playlist is
		// loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) showTrack(trackIndex);
		}
		
		if (playlist != null && trackIndex == -1) {
    		Intent intent = getIntent();
    		if (intent != null) {
    			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    			playlist = Podcast_1603634806_d5e9645e58_PlaylistManager.getLoadedPlaylist();
    			showTrack(newTrackIndex);
    		}
    	}
		
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 makes applyToolbarColor take the foreground from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch colour.
		applyToolbarColor(-1);
    }

	@Override
	protected void onToolbarSwatchReady(int bg, int fg)
	{
		// A bg of -1 means no background swatch, so the control strip and header keep their layout
		// colours. fg is still forwarded and may itself be -1.
		if (bg != -1)
		{
			toolbarColor = bg;
			
			LinearLayout frame = (LinearLayout) findViewById(R.id.music_controls);
			if (frame != null) frame.setBackgroundColor(toolbarColor);
			
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) header.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarColor(fg);
	}

	/**
	 * Resolves the foreground colour, then tints the play and pause icons and five text views with
	 * it. With fg -1 it reads the toolbar_theme attribute and takes the text colour of that themed
	 * context. If the attribute is unset (0), statusColor keeps its previous value. Any other fg
	 * is used as given.
	 */
	private void applyToolbarColor(int fg)
	{
		if (fg == -1)
		{
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				fg = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
				
				statusColor = fg;
			}
		}
		else statusColor = fg;
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(statusColor);
		
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) textView.setTextColor(statusColor);
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(statusColor);
		
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) textView.setTextColor(statusColor);
		
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) textView.setTextColor(statusColor);
	}

	@Override
    public void onStart() {
    	super.onStart();
    	
    	// The playlist comes from the playlist manager's loaded instance. If none is loaded,
    	// nothing is shown and trackIndex stays as it is.
    	if (playlist == null) {
    		playlist = Podcast_1603634806_d5e9645e58_PlaylistManager.getLoadedPlaylist();
    	}
    	
    	if (playlist != null) {
    		// A restored or already shown index wins over the intent. Otherwise TRACK_INDEX from
    		// the launching intent picks the episode, and a missing extra (-1) shows nothing.
    		if (trackIndex != -1) showTrack(trackIndex);
    		else  {
    			Intent intent = getIntent();
    			if (intent != null) {
    				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    				if (newTrackIndex != -1) {
    					showTrack(newTrackIndex);
    				}
    			}
    		}
    	}
    	
    	// Reread on every start, so a change made in PodcastPreferences applies on return to this
    	// screen.
    	playerType = PodcastPreferences.getPlayerType(this);
    	
    	// Binds with the START action and player type 2. The connection callback, not this call,
    	// sets audioService, so the code below must cope with it still being null.
    	if (!audioServiceConnected && !serviceBindPending) {
    		serviceBindPending = true;
    		Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
    		intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
    		bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    	}
    	
    	// The cache service is both started and bound, so it keeps running after onStop unbinds,
    	// and BIND_IMPORTANT raises its priority while bound. If the connection already exists,
    	// the active and preloaded cache files are set again, the same calls onServiceConnected
    	// makes.
    	if (!cacheServiceConnected && !cacheServiceBindPending) {
    		cacheServiceBindPending = true;
    		Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    		startService(intent);
    		bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    	}
    	else if (cacheServiceConnected && audioCacheService != null) {
    		audioCacheService.setActiveFile("audio_cache.dat");
    		audioCacheService.preloadFile("Podcast_1603634806_d5e9645e58_cache.dat");
    	}
    	
    	// Each receiver is registered with the LocalBroadcastManager only while its field is null.
    	// onStop unregisters and nulls all three, so a start/stop cycle never registers one twice.
    	if (audioReceiver == null) {
    		final IntentFilter iaIntentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
    		iaIntentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		iaIntentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
    		iaIntentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
    		iaIntentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
    		iaIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioReceiver = new AudioServiceReceiver();
    		if (audioReceiver != null) {
    			broadcastManager.registerReceiver(audioReceiver, iaIntentFilter);
    		}
    	}
    	
    	if (fileDownloaderReceiver == null) {
    		final IntentFilter fdIntentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
    		fdIntentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
    		fdIntentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
    		fdIntentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
    		fdIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		fileDownloaderReceiver = new FileDownloaderReceiver();
    		if (fileDownloaderReceiver != null) {
    			broadcastManager.registerReceiver(fileDownloaderReceiver, fdIntentFilter);
    		}
    	}
    	
    	if (audioCacheReceiver == null) {
    		final IntentFilter acsIntentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
    		acsIntentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
    		acsIntentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
    		acsIntentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
    		acsIntentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
    		acsIntentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
    		acsIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioCacheReceiver = new AudioCacheServiceReceiver();
    		if (audioCacheReceiver != null) {
    			broadcastManager.registerReceiver(audioCacheReceiver, acsIntentFilter);
    		}
    	}
    	
    	// Runs before the audio service may be connected. Without a service it only looks up the
    	// seek bar and returns, and onServiceConnected calls it again.
    	setupSeekBar();
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Items are kept for later visibility updates. When shareEnabled, share is pinned to the
		// action bar with an icon; otherwise it is removed.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track appears only when the service holds this playlist, the playlist has
		// a current index, and that index differs from the one shown. For example, a current index
		// of 3 while index 5 is shown makes it visible, and showing index 3 hides it.
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playlistIsPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}
			
		// With downloads off, no bound cache service, or no playlist, all three download-related
		// items are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			final String currentFile = getCurrentFile();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			// Download actions apply only to remote items not yet in the cache. Delete applies to
			// remote items already in the cache.
			boolean itemIsDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(currentFile);
			// Download needs an idle cache status, while cancel needs QUEUED or DOWNLOADING.
			if (downloadItem != null) downloadItem.setVisible(itemIsDownloadable && isCacheIdle(currentFile));
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(itemIsDownloadable && isQueuedOrDownloading(currentFile));
			if (deleteItem != null) deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.hasCachedFile(currentFile));
		}
		else
		{
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
			
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		int messageId;
		// Only the preferences and share cases break out of the switch to reach startActivity
		// below. Every other case returns on its own.
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
				
			case R.id.share:
				String shareText = "";
				// The activity title is the fallback text when there is no playlist. When the
				// playlist exists but has no item at trackIndex, shareText stays empty and
				// replaces the title.
				String activityTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String title = audioItem.title;
						String author = audioItem.artist;
						String album = audioItem.album;
						String dateString = audioItem.date;
						
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateString != null && dateString.length() > 0;
						// This builds "title (author, album, date)" from whichever parts are
						// present. For example, "Ep 5" by "A" with album "B" becomes "Ep 5 (A, B,
						// date)", followed by a space and the item URL.
						if (hasAuthor || hasAlbum || hasDate)
						{
							// With only a date, "Ep 5" becomes "Ep 5 (" plus the formatted date
							// plus ")" with no leading comma. A date that DateParser cannot parse
							// adds nothing.
							String optTitle = title + " (";
							
							if (hasAuthor)
							{
								optTitle += author;
								
								if (hasAlbum)
								{
									optTitle += ", " + album;
								}
								
								if (hasDate)
								{
									Date date = DateParser.parse(dateString);
									if (date != null)
									{
										optTitle += ", " + DateUtils.formatDateTime(this,
												date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								optTitle += album;
								
								if (hasDate)
								{
									Date date = DateParser.parse(dateString);
									if (date != null)
									{
										optTitle += ", " + DateUtils.formatDateTime(this,
												date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date date = DateParser.parse(dateString);
								if (date != null)
								{
									optTitle += DateUtils.formatDateTime(this,
											date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							
							optTitle += ")";
							title = optTitle;
						}
						
						shareText = title + " ";
						
						String postLink = audioItem.uri;
						shareText += postLink;
					}
					activityTitle = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// listening_to is formatted with the built text as its single argument and sent as
				// a plain-text ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
				break;
				
			case R.id.delete:
				// With the cache service bound, the file is deleted directly. Otherwise a DELETE
				// intent starts the service with the current file as FROM_URI.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
				
			case R.id.cancel_download:
				// Cancelling works only through a bound service; without one, nothing is sent.
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
				
			case R.id.download:
				if (audioCacheService != null)
				{
					// The false argument matches the AUTOPLAY false that the fallback intent
					// sends, so both paths request a download without playback.
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
				
			case R.id.goto_current_track:
				// Jumps to the playlist's current index. A toast explains when there is no current
				// track or no playlist.
				if (playlist != null) {
					final int newTrackIndex = playlist.getCurrentIndex();
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
					else {
						messageId = R.string.no_current_track;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				}
				else {
					messageId = R.string.error_no_playlist;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
				return true;
				
			case R.id.rewind:
				// Rewind applies only when the service holds this playlist. It seeks to 0 and
				// stores 0 as the progress of the playlist's current item. The seek bar is reset
				// only if the service's current track is the one on screen.
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) audioCacheService.setProgress(audioItem.uri, 0);
					}
					
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
				
			case R.id.stop:
				// Stop is sent to the service as a STOP action, and only when the service holds
				// this playlist.
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids 11 to 19 are the ones onCreateContextMenu adds. Pause, stop, rewind, delete,
		// cancel and download return directly, while play, stream and a started download-and-play
		// break to the shared tail.
		final PendingIntent pendingIntent;
		final AudioItem audioItem;
		Intent intent;
		switch (item.getItemId())
		{
			case 16: // pause
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
				
			case 15: // play
				// Play uses the preferred mode, while id 14 forces STREAM regardless of the
				// preference.
				playTrack(playerType);
				break;
				
			case 14: // stream
				playTrack(PlayerType.STREAM);
				break;
				
			case 17: // stop
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
				
			case 18: // rewind
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						audioItem = playlist.getCurrentItem();
						if (audioItem != null) audioCacheService.setProgress(audioItem.uri, 0);
					}
					
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
				
			case 19: // delete
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
				
			case 13: // cancel download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
				
			case 12: // download
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
				
			case 11: // download and play
				// Builds a PendingIntent from createPlayIntent that plays this track, using a
				// request code from RequestCodes. It then queues a download with it, either
				// directly on the bound service or through a DOWNLOAD intent carrying AUTOPLAY
				// true and the PendingIntent. Without a playlist or item, nothing happens.
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						final int requestCode = RequestCodes.next();
						pendingIntent = Podcast_1603634806_d5e9645e58.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null)
						{
							audioCacheService.download(getCurrentFile(), false, true, pendingIntent);
							break;
						}
						
						intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
						intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
						break;
					}
				}
				return true;
				
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Saving comes first because audioCacheService is nulled just below. requestSave receives
		// the service reference as it stands, which may be null.
		AudioCacheService.requestSave(this, audioCacheService);
		
		// The flags are reset together with the references, so the next onStart binds again.
		if (audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			serviceBindPending = false;
			audioService = null;
		}
		
		if (cacheServiceConnected) {
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
			cacheServiceBindPending = false;
			audioCacheService = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Cleared so the next setupSeekBar, setStatusText or updateStatus looks the views up
		// again.
		statusTextView = null;
		seekBar = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// The new intent replaces the old one, so later getIntent calls in onStart read it. The
		// playlist is refreshed only when the manager has one, and a TRACK_INDEX of -1 keeps the
		// current episode.
		if (intent != null)
		{
			setIntent(intent);
			
			Playlist intentPlaylist = Podcast_1603634806_d5e9645e58_PlaylistManager.getLoadedPlaylist();
			if (intentPlaylist != null) playlist = intentPlaylist;
			
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
			{
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate into trackIndex.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // Items are offered only when both the cache service and the playlist are present;
        // otherwise the menu has just its header.
        if (menu == null) return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if (audioCacheService != null && playlist != null)
        {
        	final AudioItem audioItem = playlist.getItem(trackIndex);
        	// A remote item not yet cached gets download, cancel, stream, pause and stop choices,
        	// chosen by its cache status. Every other case, including a missing item, gets play,
        	// pause and stop.
        	if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(getCurrentFile()))
        	{
        		// Both download entries need downloads enabled and an idle cache status. Cancel
        		// appears for QUEUED or DOWNLOADING.
        		if (downloadsEnabled && isCacheIdle(getCurrentFile()))
        		{
        			addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
        			addMenuItem(menu, 12, R.string.audio_context_menu_download);
        		}
        		if (isQueuedOrDownloading(getCurrentFile())) addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        		final String currentFile = getCurrentFile();
        		CacheStatus status;
        		// Stream is offered only when the file is not streaming, downloading, downloaded,
        		// playing or paused. For example, NONE or CANCELLED allow it.
        		final boolean isStreamable = audioCacheService != null
        				&& (status = audioCacheService.getStatus(currentFile)) != CacheStatus.STREAMING
        				&& status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
        				&& status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
        		if (isStreamable) addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        		if (isCurrentTrackPlaying() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        		if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        	}
        	else
        	{
        		// With no service, isCurrentTrackPlaying is false, so the condition short-circuits
        		// before touching audioService and only play is added.
        		if (audioService == null)
        		{
        			if (!isCurrentTrackPlaying() || !audioService.isPlaying()) addMenuItem(menu, 15, R.string.audio_context_menu_play);
        		}
        		else
        		{
        			if (!isCurrentTrackPlaying() || !audioService.isPlaying()) addMenuItem(menu, 15, R.string.audio_context_menu_play);
        			if (isCurrentTrackPlaying() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        		}
        	}
        	
        	// Rewind needs a seek bar past 0. Delete needs a cached copy and can appear after
        	// either branch.
        	if (seekBar != null && seekBar.getProgress() > 0) addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        	if (audioCacheService.hasCachedFile(getCurrentFile())) addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }
    
    /**
     * Adds an item with the given id, titled by the string resource, unless an item with that id
     * is already in the menu. Repeated calls therefore keep one entry per id.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int url) {
		if (menu.findItem(itemId) == null)
		{
			menu.add(0, itemId, 0, url);
		}
	}

	/**
	 * Idle means any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so for example
	 * NONE, PAUSED, STREAMING, CANCELLED and ERROR all count. Returns false without a bound cache
	 * service.
	 */
	private boolean isCacheIdle(String file) {
    	if (audioCacheService == null) return false;
		
		final CacheStatus status = audioCacheService.getStatus(file);
		if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) return true;
		return false;
    }

	/**
	 * The test behind the cancel entries in onPrepareOptionsMenu and the context menu. Returns
	 * false without a bound cache service.
	 */
	private boolean isQueuedOrDownloading(String file) {
    	if (audioCacheService == null) return false;
		
		final CacheStatus status = audioCacheService.getStatus(file);
		if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) return true;
		return false;
    }

	/**
	 * The narrower test that updateMenuItems uses for the cancel item; a QUEUED file does not
	 * count.
	 */
	private boolean isDownloading(String file) {
    	if (audioCacheService == null) return false;
		final CacheStatus status = audioCacheService.getStatus(file);
		if (status == CacheStatus.DOWNLOADING) return true;
		return false;
    }
	
	/**
	 * Acts only when the service's current track is the one on screen. The cache status is set to
	 * PAUSED before the PAUSE action is sent.
	 */
	private void pausePlayback() {
    	if (audioService != null && playlist != null)
    	{
    		boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
    		boolean currentTrackIsPlaying = playlistIsPlaying && audioService.currentTrackIndex == trackIndex;
			
    		if (playlistIsPlaying && currentTrackIsPlaying)
    		{
    			if (audioCacheService != null) audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
    			Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
    			startService(intent);
    		}
    	}
    }

	/**
	 * True when the service holds this same playlist, whatever its playing state or current track.
	 */
	private boolean isPlaylistPlaying() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Compares the playlist's own current index, not audioService.currentTrackIndex, with the
	 * shown index.
	 */
	private boolean isShowingCurrentTrack() {
    	return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

	/**
	 * Stricter than isPlaylistPlaying: the service's current track index must also equal
	 * trackIndex.
	 */
	private boolean isCurrentTrackPlaying() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }
    
    /**
     * Starts the service with the given intent, then binds if not yet connected; in that case
     * onServiceConnected sets up the seek bar. When already connected, the seek bar is set up at
     * once.
     */
    private void startAudioService(Intent intent) {
    	startService(intent);
    	if (!audioServiceConnected) {
    		serviceBindPending = true;
    		bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    		return;
    	}
    	setupSeekBar();
    }
    
    /**
     * The parameter shadows the field, so the context menu's stream choice can force STREAM. Local
     * files and assets play directly, and live streams and other non-remote items do nothing.
     * Remote items need the cache service, and then play the cached copy if present, stream in
     * STREAM mode, or otherwise start a download.
     */
    private void playTrack(PlayerType playerType) {
    	if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
    	
    	// The service is given this playlist, player type 2 and the active flag before any PLAY
    	// intent, so the TRACK_INDEX extra refers to this list.
    	if (audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 2;
    		audioService.setActive(true);
    	}
    	
    	AudioItem audioItem = playlist.getItem(trackIndex);
    	if (audioItem == null) return;
    	
    	if (audioItem.isLocalFile() || audioItem.isAsset()) {
    		// play directly without going through the cache
    		Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    		intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
    		intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
    		// The seek bar position becomes both SEEK_TO and the stored progress, so playback
    		// starts where the bar stands. For example, a bar at 90000 sends SEEK_TO 90000.
    		int seekPosition = getSeekPosition();
    		intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
    		if (audioCacheService != null) audioCacheService.setProgress(audioItem.uri, seekPosition);
    		updateStatus(CacheStatus.PLAYING);
    		startAudioService(intent);
    		return;
    	}
    	
    	if (audioItem.isLiveStream() || !audioItem.isRemote()) return;
    	
    	if (audioCacheService == null) {
    		Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	if (audioCacheService.hasCachedFile(audioItem.uri)) {
    		// already downloaded: play the cached file
    		Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    		intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
    		intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
    		int seekPosition = getSeekPosition();
    		intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
    		audioCacheService.setProgress(audioItem.uri, seekPosition);
    		// Shows STREAMING if the service is already streaming this same file; otherwise shows
    		// PLAYING.
    		updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
    				? CacheStatus.STREAMING : CacheStatus.PLAYING);
    		startAudioService(intent);
    		return;
    	}
    	
    	if (playerType == PlayerType.STREAM) {
    		Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    		intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
    		intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
    		int seekPosition = getSeekPosition();
    		intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
    		audioCacheService.setProgress(audioItem.uri, seekPosition);
    		// Shows PLAYING if the service is already playing this file from local storage;
    		// otherwise shows STREAMING.
    		updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
    				? CacheStatus.PLAYING : CacheStatus.STREAMING);
    		startAudioService(intent);
    		return;
    	}
    	
    	// otherwise download first and play when finished
    	if (isCacheIdle(audioItem.uri)) {
    		String url = audioItem.uri;
    		if (url != null && url.length() > 0) {
    			if (StorageUtils.isAvailable()) {
    				audioCacheService.setProgress(audioItem.uri, getSeekPosition());
    				if (!audioCacheService.download(url, true)) {
    					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
    				}
    				return;
    			}
    			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
    		}
    	}
    }
    
    /**
     * getCurrentFile returns "" when there is no item, and empty names are rejected here, so an
     * empty file name never matches.
     */
    private boolean isCurrentFile(String fileName) {
    	return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    }
    
    /**
     * The current item's uri is the key for every cache call. Returns "" when there is no playlist
     * or no item at trackIndex.
     */
    private String getCurrentFile() {
    	String currentFile = "";
    	if (playlist != null)
    	{
    		AudioItem audioItem = playlist.getItem(trackIndex);
    		if (audioItem != null) currentFile = audioItem.uri;
    	}
    	return currentFile;
    }
    
	/**
	 * Returns NONE when the cache service is not bound.
	 */
	private CacheStatus getCacheStatus(String file) {
    	if (audioCacheService != null) return audioCacheService.getStatus(file);
    	return CacheStatus.NONE;
    }
    
    /**
     * Returns the seek bar progress, or 0 when the bar is not found.
     */
    private int getSeekPosition() {
    	if (getSeekBar() != null) return seekBar.getProgress();
    	return 0;
    }
    
    /**
     * Recomputes download, cancel and delete visibility like onPrepareOptionsMenu. It invalidates
     * the menu only when a visibility actually changed, so frequent progress broadcasts do not
     * rebuild it each time.
     */
    private void updateMenuItems() {
    	boolean invalidateOptionsMenu = false;
    	if (audioCacheService != null && playlist != null)
        {
        	final String currentFile = getCurrentFile();
        	final AudioItem audioItem = playlist.getItem(trackIndex);
        	final boolean itemIsDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(currentFile);
        	if (downloadItem != null)
        	{
        		final boolean menuDownloadVisible = downloadItem.isVisible();
        		final boolean menuShouldDownloadBeVisible = itemIsDownloadable && isCacheIdle(currentFile);
        		if (menuDownloadVisible != menuShouldDownloadBeVisible)
        		{
        			downloadItem.setVisible(menuShouldDownloadBeVisible);
        			invalidateOptionsMenu = true;
        		}
        	}
        	
        	if (cancelDownloadItem != null)
        	{
        		final boolean menuCancelDownloadVisible = cancelDownloadItem.isVisible();
        		final boolean menuShouldCancelDownloadBeVisible = itemIsDownloadable && isDownloading(currentFile);
        		if (menuCancelDownloadVisible != menuShouldCancelDownloadBeVisible)
        		{
        			cancelDownloadItem.setVisible(menuShouldCancelDownloadBeVisible);
        			invalidateOptionsMenu = true;
        		}
        	}
        	
        	if (deleteItem != null)
        	{
        		final boolean menuDeleteVisible = deleteItem.isVisible();
        		final boolean menuShouldDeleteBeVisible = audioItem != null && audioItem.isRemote() && audioCacheService.hasCachedFile(currentFile);
        		if (menuDeleteVisible != menuShouldDeleteBeVisible)
        		{
        			deleteItem.setVisible(menuShouldDeleteBeVisible);
        			invalidateOptionsMenu = true;
        		}
        	}
        }
        else
        {
        	if (downloadItem != null && downloadItem.isVisible())
        	{
        		downloadItem.setVisible(false);
        		invalidateOptionsMenu = true;
        	}
        	
        	if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
        	{
        		cancelDownloadItem.setVisible(false);
        		invalidateOptionsMenu = true;
        	}
        	
        	if (deleteItem != null && deleteItem.isVisible())
        	{
        		deleteItem.setVisible(false);
        		invalidateOptionsMenu = true;
        	}
        }
    	
    	if (invalidateOptionsMenu) supportInvalidateOptionsMenu();
    }

	/**
	 * NONE is replaced by the fallback. For example, a playing track whose file is DOWNLOADED
	 * shows DOWNLOADED, while one with NONE shows PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String file, CacheStatus orElse) {
    	final CacheStatus status = getCacheStatus(file);
    	return (status != CacheStatus.NONE) ? status : orElse;
    }
	
	/**
	 * Reads the service's state for the shown track and updates buttons, seek bar, blinking and
	 * status the way the STATE_CHANGED broadcast does. When the service is on another track, the
	 * buttons show play and the seek bar falls back to stored progress. Does nothing without a
	 * service.
	 */
	private void syncPlaybackState() {
    	if (audioService != null)
    	{
    		if (!isCurrentTrackPlaying())
    		{
    			updatePlayPauseButtons(false);
    			setupSeekBar();
    			startTimer();
    			return;
    		}
    		updatePlayPauseButtons(audioService.isPlaying());
    		
    		final PlaybackState state = audioService.getPlaybackState();
    		if (state == PlaybackState.Playing)
    		{
    			setupSeekBar();
    			startTimer();
    			updateStatus(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
    		}
    		else if (state == PlaybackState.Paused)
    		{
    			// Paused makes the current time blink, while Playing and Stopped keep it steady.
    			stopTimer();
    			updateStatus(CacheStatus.PAUSED);
    		}
    		else if (state == PlaybackState.Stopped)
    		{
    			resetProgress();
    			startTimer();
    			updateStatus(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
    		}
    		else if (state == PlaybackState.Preparing)
    		{
    			// While preparing, a remote item without a cached copy shows the buffering text.
    			startTimer();
    			if (playlist != null)
    			{
    				final AudioItem audioItem = playlist.getItem(trackIndex);
    				if (audioItem != null && audioItem.isRemote())
    				{
    					if (audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.uri))
    					{
    						setStatusText(getString(R.string.buffering));
    					}
    				}
    			}
    		}
    	}
    }

	/**
	 * Shows the stored position for the file only when it is positive; 0 leaves the bar and label
	 * unchanged.
	 */
	private void restoreSavedProgress(String file) {
    	if (audioCacheService != null)
    	{
    		int bufferPos = audioCacheService.getProgress(file);
    		if (bufferPos > 0 && getSeekBar() != null)
    		{
    			seekBar.setProgress(bufferPos);
    			setCurrentTime(TimeFormatter.formatMillis(bufferPos));
    		}
    	}
    }

	/**
	 * Used when playback stops or belongs to another track. The label is reset even if no seek bar
	 * is found.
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
     * Looks the seek bar up on each call because onStop clears it. If the service is prepared on
     * this track, the bar's max is the service duration and its progress the live position, and a
     * one-second progressUpdater loop starts while playing. Otherwise the bar shows the position
     * stored in the cache, or 0.
     */
    private void setupSeekBar() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar == null || audioService == null) {
    		return;
    	}
    	
    	boolean playlistIsPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    	boolean currentTrackIsPlaying = playlistIsPlaying && audioService.currentTrackIndex == trackIndex;
    	
    	if (audioService.isPrepared() && currentTrackIsPlaying)
    	{
    		seekBar.setMax(audioService.getDuration());
    		int newSeekPosition = audioService.getCurrentPosition();
			if (newSeekPosition > 0)
			{
				seekBar.setProgress(newSeekPosition);
				
				String newTimeText = TimeFormatter.formatMillis(newSeekPosition);
				setCurrentTime(newTimeText);
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			
			final int duration = audioService.getDuration();
			// A duration of 0 or less displays as "0:00".
			final String durationString = duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00";
			setTotalTime(durationString);
    		
    		if (audioService.isPlaying()) {
    			seekBar.postDelayed(progressUpdater, 1000);
    		}
    	}
    	else
    	{
			final AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
    		if (audioCacheService != null && currentItem != null)
    		{
    			final int cachedPosition = audioCacheService.getProgress(currentItem.uri);
    			if (cachedPosition > 0)
    			{
    				seekBar.setProgress(cachedPosition);
					
					String newTimeText = TimeFormatter.formatMillis(cachedPosition);
					setCurrentTime(newTimeText);
    			}
    			else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
    		}
    		else
    		{
    			seekBar.setProgress(0);
    		}
    	}
		
		// A new listener replaces any previous one on each call. A user drag seeks the service
		// only when it is on this track, but the label and stored progress update either way, so a
		// later play starts from the dragged point through getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean playlistIsPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			    	boolean currentTrackIsPlaying = playlistIsPlaying && audioService.currentTrackIndex == trackIndex;
			    	
			    	if (currentTrackIsPlaying) {
			    		audioService.seekTo(progress);
			    	}
			    	
			    	String newTimeText = TimeFormatter.formatMillis(progress);
			    	setCurrentTime(newTimeText);
			    	
			    	if (audioCacheService != null) audioCacheService.setProgress(getCurrentFile(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		// Pause is shown only when the service is playing and is on this track.
		final boolean playerIsPlaying = audioService.isPlaying() && currentTrackIsPlaying;
		updatePlayPauseButtons(playerIsPlaying);
    }
    
    /**
     * Finds the seek bar lazily; may still return null if the layout has none.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    	return seekBar;
    }
    
    private void setStatusText(String text) {
    	if (statusTextView == null) statusTextView = (TextView) findViewById(R.id.status_text);
    	if (statusTextView != null) statusTextView.setText(text);
    }
    
    /**
     * STOPPED and READY clear the text, and every other status shows its label.
     */
    private void updateStatus(CacheStatus status) {
    	if (statusTextView == null) statusTextView = (TextView) findViewById(R.id.status_text);
    	if (statusTextView != null) {
    		if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
    			statusTextView.setText("");
    		}
    		else {
    			statusTextView.setText(status.getLabel(this));
    		}
    	}
    }
	
	/**
	 * Does nothing without a bound cache service.
	 */
	private void updateCacheStatus(String file) {
    	if (audioCacheService != null) {
    		updateStatus(audioCacheService.getStatus(file));
    	}
    }
	
	private void setTotalTime(String totalText) {
    	if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) timeTotalView.setText(totalText);
    }
	
	private void setCurrentTime(String currentText) {
    	if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) timeCurrentView.setText(currentText);
    }
	
	private void hideDownloadProgress() {
    	if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    	if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }
	
	/**
	 * Uses the same rule as onPrepareOptionsMenu, but with isShowingCurrentTrack, and invalidates
	 * the menu only when visibility changes.
	 */
	private void updateGotoTrackItem() {
    	if (gotoTrackItem != null) {
    		final boolean menuGotoVisible = gotoTrackItem.isVisible();
    		final boolean menuShouldGotoBeVisible = audioService != null &&
    				trackIndex != -1 && isPlaylistPlaying() && !isShowingCurrentTrack();
    		if (menuGotoVisible != menuShouldGotoBeVisible)
    		{
    			gotoTrackItem.setVisible(menuShouldGotoBeVisible);
    			supportInvalidateOptionsMenu();
    		}
    	}
    }
	
	/**
	 * true shows pause and makes a tap on the buttons area pause; false shows play and makes it
	 * play.
	 */
	private void updatePlayPauseButtons(boolean shouldPause) {
    	if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    	if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(shouldPause ? pauseClickListener : playClickListener);
		}
    	
    	if (playButton != null) playButton.setVisibility(shouldPause ? View.GONE : View.VISIBLE);
    	if (pauseButton != null) pauseButton.setVisibility(shouldPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops the blinker and leaves the current-time text visible. Does nothing if the time view
     * has not been looked up yet.
     */
    private void startTimer() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts the blinker; the Paused state calls this so the current time flashes.
	 */
	private void stopTimer() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	/**
	 * Acts only on broadcasts whose FROM_URI equals getCurrentFile; events for other files are
	 * ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);
					
					// With a known total, the status reads as progress of total, and the progress
					// bar gets both byte counts through the same toProgressValue so they share a
					// scale. The bar hides once progress reaches the total. Without a total, only
					// the bytes so far are shown.
					if (totalBytes > 0) {
						String text = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(text);
						
						int progressSeconds = TimeFormatter.toProgressValue(progressBytes);
						int totalSeconds = TimeFormatter.toProgressValue(totalBytes);
						
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalSeconds);
							downloadProgress.setProgress(progressSeconds);
							downloadProgress.setVisibility(
									progressSeconds < totalSeconds ? View.VISIBLE : View.GONE);
						}
					}
					else {
						String text = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusText(text);
					}
					updateMenuItems();
				}
			}
    		else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
    			String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
    		}
    		
			else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					final String error = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is shown through the error_message format;
					// otherwise the generic ERROR label is used.
					if (error != null && error.length() > 0) {
						setStatusText(context.getString(R.string.error_message, error));
					}
					else {
						updateStatus(CacheStatus.ERROR);
					}
					
					hideDownloadProgress();
					updateMenuItems();
				}
			}
    		
		}
		
	}
	
	/**
	 * Follows cache events for the shown file, matched by FILE or FROM_URI against getCurrentFile.
	 * It keeps the status text, download bar and menu in step.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// LOADED reacts only to the two cache files this screen activates and preloads.
			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast_1603634806_d5e9645e58_cache.dat")) {
						updateMenuItems();
					}
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			}
    		else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) ||
    				"com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					updateStatus(CacheStatus.DOWNLOADED);
					
					if (audioCacheService != null && playlist != null) {
						// A value of -1 means the audio service is not on this track. In that case
						// only the status is stored, not a position.
						int seekPosition = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
						if (seekPosition != -1) {
							audioCacheService.setProgress(fromUri, seekPosition, CacheStatus.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
    		}
    		else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
    			String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusText(context.getString(R.string.status_deleted));
					// The deleted text stays for 4500 ms. It is then replaced by PLAYING or PAUSED
					// from the service, or else by the file's cache status, and the menu is
					// refreshed.
					if (handler != null) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (audioService != null) {
		    						if (audioService.isPlaying()) {
		    							updateStatus(CacheStatus.PLAYING);
		    						}
		    						else if (audioService.isPaused()) {
		    							updateStatus(CacheStatus.PAUSED);
		    						}
		    						else if (audioCacheService != null) {
		    							updateStatus(audioCacheService.getStatus(getCurrentFile()));
		    						}
		    					}
		    					else if (audioCacheService != null) {
		    						updateStatus(audioCacheService.getStatus(getCurrentFile()));
		    					}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1603634806_d5e9645e58_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
    		}
    		else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateStatus(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
    		else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
    			final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					final String error = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusText(context.getString(R.string.error_message, error));
					}
					else {
						updateStatus(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			}
    		else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    			String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
    			if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String status = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
					if (status != null) {
						// CacheStatus.valueOf throws IllegalArgumentException for a name that is
						// not one of its constants.
						CacheStatus cacheStatus = CacheStatus.valueOf(status);
						updateStatus(cacheStatus);
						updateMenuItems();
					}
				}
			}
		}
		
	}
	
	/**
	 * Follows the audio service's state, position, track and error broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
				
				// A state change is applied only when player type is 2, this playlist's current
				// index is the one shown, and the broadcast item matches that current item.
				// Otherwise the controls reset to 0:00, show play and stop blinking. For example,
				// the service playing index 2 while index 4 is shown resets the controls.
				if (playerType != 2
						|| playlist == null || currentItem == null
						|| (playlist.getCurrentIndex() != trackIndex)
						|| !currentItem.isSameAs(playlist.getCurrentItem())) {
					resetProgress();
					updatePlayPauseButtons(false);
					startTimer();
					return;
				}
				
				// A missing or unknown state name makes valueOf throw.
				PlaybackState state = PlaybackState.valueOf(strState);
				updatePlayPauseButtons(state == PlaybackState.Playing);
				
				if (state == PlaybackState.Playing)
				{
					setupSeekBar();
					startTimer();
					updateStatus(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
				}
				else if (state == PlaybackState.Paused)
				{
					stopTimer();
					updateStatus(CacheStatus.PAUSED);
				}
				else if (state == PlaybackState.Stopped)
				{
					resetProgress();
					startTimer();
					updateStatus(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
				}
				else if (state == PlaybackState.Preparing)
				{
					startTimer();
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote()) {
							if (audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.uri)) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					return;
				}

				// Reached for Playing, Paused and Stopped, since Preparing returned above. Only
				// Playing refreshes the go-to-track item.
				state = PlaybackState.valueOf(strState);
				if (state == PlaybackState.Playing) {
					updateGotoTrackItem();
				}
			}
    		else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				// Positions are accepted only for the shown file. They update the bar, the label
				// and the stored progress.
				if (isCurrentFile(file)) {
					int progressSeconds = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						seekBar.setProgress(progressSeconds);
						String newTimeText = TimeFormatter.formatMillis(progressSeconds);
				    	setCurrentTime(newTimeText);
					}
					
					if (audioCacheService != null) audioCacheService.setProgress(file, progressSeconds);
				}
			}
    		else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    		}
    		else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
				final int newTrackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it holds this playlist. showTrack
				// ignores an index with no item.
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					showTrack(newTrackIndex);
				}
			}
    		else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					updateStatus(CacheStatus.ERROR);
				}
			}
		}
		
	}
	
	/**
	 * Ignores an index with no item and leaves trackIndex as it was. It fills the title, track
	 * count, date and description, then restores the cache status, stored progress and duration.
	 * It finishes by syncing menus and playback state. syncPlaybackState runs last so the
	 * service's live state overrides the cache status set just before.
	 */
	private void showTrack(int index) {
		if (playlist == null) return;
		
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem == null) return;
		trackIndex = index;
		
		int trackNo = index;
		String title = audioItem.title;
		String description = audioItem.description;
		
		String dateString = "";
		if (audioItem.date != null && audioItem.date.length() > 0) {
			Date date = DateParser.parse(audioItem.date);
			Date today = new Date();
			if (date != null) {
				// The relative span is measured against now, at minute resolution with abbreviated
				// months. A date string that cannot be parsed is shown as it came.
				dateString = DateUtils.getRelativeTimeSpanString(
						date.getTime(),
						today.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			}
			else {
				dateString = audioItem.date;
			}
		}
		
		int numTracks = playlist.size();

		// show title
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) textView.setText(title);
		
		// show track number (of)
		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// Positions are shown 1-based: index 0 of a 12-item playlist passes 1 and 12 to
			// x_of_y.
			final String trackDisplayText = getString(R.string.x_of_y, trackNo + 1, numTracks);
			if (textView != null) {
				textView.setText(trackDisplayText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null) {
			textView.setVisibility(View.GONE);
		}
		
		// show publish date
		textView = (TextView) findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (textView != null) {
				textView.setText(dateString);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null) {
			textView.setVisibility(View.GONE);
		}

		// show description
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			textView.setText(description != null ? description : getString(R.string.no_description));
		}
		
		// show artist
		textView = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);
		final String artist = "";
		if (artist.length() > 0) {
			if (textView != null) textView.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			if (artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) textView.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);
			if (artistTextView != null) artistTextView.setVisibility(View.GONE);
		}

		updateCacheStatus(audioItem.uri);
		// The download bar stays visible only while this file is downloading.
		if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING) hideDownloadProgress();
		
		restoreSavedProgress(audioItem.uri);
		
		// duration is in seconds here. For example, 95 is shown through formatSeconds and sets the
		// bar max to 95000.
		if (audioItem.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		
		updateGotoTrackItem();
		updateMenuItems();
		syncPlaybackState();
		
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppUtils.getAppName(this, activityIndex)).append(")");
	}
	
	/**
	 * Flips the current-time text between visible and invisible on each tick. stopTimer starts it,
	 * and startTimer stops it and makes the text visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
		
	});
	
	/**
	 * Polls the service once per second. It updates the bar and label when the service is on this
	 * track, and reposts itself only while playing, so pausing or stopping ends the loop until
	 * setupSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable () {

		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				
				final boolean playlistIsPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean currentTrackIsPlaying = playlistIsPlaying && audioService.currentTrackIndex == trackIndex;
				
				if (currentTrackIsPlaying) {
					int trackProgress = audioService.getCurrentPosition();
					if (trackProgress > 0) {
						seekBar.setProgress(trackProgress);
						
						final String trackTime = TimeFormatter.formatMillis(trackProgress);
						setCurrentTime(trackTime);
					}
					else {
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
	
	/**
	 * Plays the shown track with the preferred mode.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			playTrack(playerType);
			getActivityTitleForAnalytics();
		}
		
	}
	
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
		
	}
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service. If it comes back null, the method
			// returns early and audioServiceConnected stays false.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) return;
			audioServiceConnected = true;
			setupSeekBar();
			
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// For the same list, the service's instance is adopted so indices and state
					// are shared. For a different list, ours is handed over only if the service is
					// not preparing, playing or paused, so active playback is kept. With an empty
					// or absent service list, ours is always handed over.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.state != PlaybackState.Preparing &&
							servicePlaylist.state != PlaybackState.Playing &&
							servicePlaylist.state != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// If the service is paused on the shown track, blinking starts as it would after a
				// Paused broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.playbackState == PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
						stopTimer();
					}
				}
			}
			else {
				// Without a playlist of its own, the screen adopts the service's type-2 playlist
				// when it names this activity's class, or when this class name contains its
				// activityName. It then shows that playlist's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						final String episodeName = Podcast_1603634806_d5e9645e58_Episode.this.getClass().getName();
						if (episodeName.equals(servicePlaylist.activityClassName) || episodeName.contains(servicePlaylist.activityName)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Only the connected flag and the reference are cleared here; onStop resets the pending
		// flag.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceConnected = false;
			audioService = null;
		}
		
	};
	
	/**
	 * On connect, the cache service gets the active and preloaded cache files. The shown item's
	 * status is then displayed, and its stored position too unless the audio service is on this
	 * track, and the menu is updated.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceConnected = true;
			
			if (audioCacheService != null) {
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1603634806_d5e9645e58_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);
						
						final boolean playlistIsPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
						final boolean currentTrackIsPlaying = playlistIsPlaying && audioService.currentTrackIndex == trackIndex;
						
						// When the audio service is on this track, setupSeekBar shows the live
						// position instead.
						if (!currentTrackIsPlaying) {
							restoreSavedProgress(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
		
	};

}
