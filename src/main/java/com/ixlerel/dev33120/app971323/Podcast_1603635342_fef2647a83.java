/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService and
 * download state through a bound AudioCacheService. onCreate either builds the playlist from
 * resource arrays or asks the playlist manager service to load or expand it; the result comes back
 * as a local broadcast to PlaylistManagerReceiver, which adopts the loaded playlist, syncs it with
 * the audio service and rebinds the adapter through refreshList. onStart binds whichever services
 * are not yet bound and registers four receivers, and onStop saves, unbinds and unregisters them.
 * Context menu entries carry the action in their group id and the track index in their item id,
 * and ringtone actions pass through write-settings and storage permission steps that keep the
 * pending request in ringtoneType and ringtoneItemIndex. A CacheSyncTask reconciles cache entries
 * with the files on disk and with the service's playing item on a worker thread.
 */
package com.ixlerel.dev33120.app971323;

import android.Manifest;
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

/**
 * The activity is its own click listener and also the episode-click and context-menu listener that
 * refreshList hands to PlaylistAdapter, so row taps arrive in onEpisodeClick and row long-presses
 * in onCreateItemContextMenu.
 */
public class Podcast_1603635342_fef2647a83
		extends AndromoActivity
		implements View.OnClickListener
		, PlaylistAdapter.EpisodeClickListener
		, PlaylistAdapter.ContextMenuListener
{
	/*---------------------------------------------------------------------
	 * Constants
	 *---------------------------------------------------------------------*/
// dialog ids
	private static final int SHOW_DIALOG_TRACK_INFO = 2;
	private static final int SHOW_DIALOG_GETTING_TRACK_INFO = 3;

// context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each context menu entry is added with one of these as its group id and the playlist index as
	 * its item id; onContextItemSelected switches on the group and reads the index back from the
	 * item id.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_GET_INFO_AUDIO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_AUDIO = 11;
	private static final int MENU_GROUP_DOWNLOAD_AUDIO = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD_AUDIO = 13;
	private static final int MENU_GROUP_STREAM_AUDIO = 14;
	private static final int MENU_GROUP_PLAY_AUDIO = 15;
	private static final int MENU_GROUP_PAUSE_AUDIO = 16;
	private static final int MENU_GROUP_STOP_AUDIO = 17;
	private static final int MENU_GROUP_REWIND_AUDIO = 18;
	private static final int MENU_GROUP_DELETE_AUDIO = 19;

// permission request codes
	private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	/**
	 * Codes 1 to 3 double as the ringtone kind: setRingtoneOrRequest stores one as ringtoneType,
	 * passes it as the requestPermissions code, and onRequestPermissionsResult and the switch in
	 * setRingtoneOrRequest map it to a RingtoneManager type. Code 50 is the startActivityForResult
	 * code for the system write-settings screen.
	 */
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
	private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

// cache files
	private static final String PRIMARY_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * The cache service is told to make the primary file active and only to preload the secondary
	 * one; a LOADED broadcast naming either file starts a cache sync.
	 */
	private static final String SECONDARY_CACHE_FILENAME = "Podcast_1603635342_fef2647a83_cache.dat";

	/**
	 * Static, so it is shared by every instance; when false onCreateItemContextMenu adds neither
	 * download entry, while cancel and stream entries are still offered.
	 */
	private static boolean downloadOptionsEnabled = true;

	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/*---------------------------------------------------------------------
	 * Preference variables
	 *---------------------------------------------------------------------*/
	int podcastCategoryId = -1;

	/*---------------------------------------------------------------------
	 * Instance variables
	 *---------------------------------------------------------------------*/
// state variables
	private int ringtoneType = -1;
	/**
	 * Together with ringtoneType this holds one pending ringtone request while permission dialogs
	 * or the settings screen are up; -1 in either field means nothing is pending, and every
	 * decline, cancel or completion path sets both back to -1.
	 */
	private int ringtoneItemIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart; the intents and service fields set in this
	 * screen use player type 2 regardless of this value.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once and reused by setRepeatMode and setShuffleMode, so repeated taps update one
	 * toast with the latest message.
	 */
	private Toast toast = null;

	private int flagX = -536870913;
	private int flagY = -536870913;

	/**
	 * serviceBindRequested stops onStart from issuing a second bindService while the first
	 * connection is still pending; onStop clears both flags after unbinding, so the next onStart
	 * binds again.
	 */
	private boolean serviceBound = false;		// are we bound to service?
	private boolean serviceBindRequested = false;		// already requested bind to service?
	private boolean ringtoneEnabled = false;	// ringtone menu enabled?
	private boolean notificationEnabled = false;	// notification menu enabled?
	private boolean alarmEnabled = false;			// alarm menu enabled?
	private boolean shareEnabled = true;			// share menu enabled?
	private boolean showShareItem = true;

	/**
	 * Flipped on every blinkTimer tick, so consecutive ticks alternate the current-time text
	 * between visible and invisible.
	 */
	private boolean blinkVisible = false;		// time blinking visible?

	/**
	 * Created while the activity is being constructed, so it posts to that thread's looper; lookup
	 * callbacks use it to remove and show dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set in onServiceConnected and cleared in onDestroy rather than in onStop, so code running
	 * after onStop still sees the last connected instance.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * cacheServiceBound is true between the cache connection callback and onStop or a disconnect.
	 */
	private boolean cacheServiceBound;	// are we bound to the cache service?
	/**
	 * Marks that the cache service has been started and a bind issued; onStop resets it together
	 * with cacheServiceBound so the next onStart starts and binds again.
	 */
	private boolean cacheServiceStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Holds the task started most recently by startCacheSync; onStop cancels this one and drops
	 * the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	private TextView trackTitleText;
	/**
	 * Mirrors the text last put on the track title view so onSaveInstanceState can store it and
	 * onCreate can put it back after recreation.
	 */
	private String statusText;

	/**
	 * Root of the inflated track info layout; onPrepareDialog fills its views and
	 * onSaveInstanceState reads the scroll view's offset from it.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info lookup is pending; it is saved as a Parcelable, and onCreate
	 * treats its presence as a lookup that was under way when the activity was recreated.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running info lookup; cancelling the progress dialog or onDestroy cancels it, and
	 * showTrackInfoDialog clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Uri of the last live stream whose info lookup reported an error; submitUrlForExtension
	 * returns false for that uri, so the next request for it opens the dialog with empty metadata
	 * without fetching.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the playlist comes from the playlist manager rather than straight from resources; it
	 * decides whether onStop requests a save and onRestart resumes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh start not opened from the notification; the first of refreshList or
	 * onServiceConnected that sees both playlist and service consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks to retain a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set to null when the cache service disconnects.
	 */
	private CacheSnapshot cacheSnapshot;

	/**
	 * The refresh action item, kept only while needRefreshAction is true; null means
	 * startRefreshAnimation can only record the request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A refresh spinner requested before the menu existed; onCreateOptionsMenu starts it once
	 * refreshMenuItem is found, and it survives recreation through saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView trackTitleTextUnused;
	private int swatchColor;

	/**
	 * Display rotation recorded in onCreate; stays -1 when no default display is available.
	 */
	private int lastRotation = -1;
	/**
	 * Track to play once both playlist and service are ready, taken from the "AutoPlayTrack"
	 * extra; -1 means none, and it takes precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	/*---------------------------------------------------------------------
	 * Service connections and timers
	 *---------------------------------------------------------------------*/

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Reconciles the activity's playlist with the service's. If the service already holds the
		// same playlist, the activity adopts the service's object so index and state changes are
		// seen by both; if the service holds none or an empty one, it is given ours. A different
		// non-empty playlist in the service is left as it is. A cache sync then starts and any
		// pending auto-play runs.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// get the service
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			isPlayerViewEnabled();

			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(audioPlaylist))
					{
						// keep the playlist from the service so both refer to the same object
						playlist = audioPlaylist;

						audioService.playerType = 2;
						audioService.setActive(isCacheEnabled());
						isCacheEnabled();

						// update the adapter to use this playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						// The adapter exists only once refreshList has run, which for an
						// expandable playlist waits for the playlist manager's broadcast.
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				else
				{
					// the service has no playlist yet, give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isCacheEnabled());
				}

				isCacheEnabled();
				// The sync runs now because the service's current item decides which cache entry
				// is marked playing, streaming or paused.
				startCacheSync();

				// something to autoplay? As in refreshList, it never interrupts playback.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// Auto-play starts only if the service is stopped, or paused on some other
				// playlist; for example, a service paused on this same playlist keeps the user's
				// paused track. Both pending markers are cleared whether or not playback started,
				// so a later reconnection does not retry.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// The options menu is rebuilt so goto_current_track visibility reflects the newly
			// bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		// Selects the primary cache file, preloads the secondary one, marks the audio service
		// active if it plays our playlist, gives the adapter the service as its cache source and
		// starts a sync so row states match the files on disk.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// get the service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// open the caches
			audioCacheService.setActiveFile(PRIMARY_CACHE_FILENAME);
			// Preloading lets entries from the secondary file be found without making it the file
			// that new entries go to.
			audioCacheService.preloadFile(SECONDARY_CACHE_FILENAME);
			isCacheEnabled();

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setActive(true);

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(audioCacheService);

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// The adapter's cache is removed so rows stop reading from a service that has gone
			// away.
			cacheServiceBound = false;
			cacheSnapshot = null;
			isCacheEnabled();

			// release our cache snapshot
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache((CacheSnapshot) null);
		}
	};

	/**
	 * Runs the given runnable on each tick; it does nothing until setCurrentTimeText has found the
	 * current-time view.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position and pushes it to the seek bar and time text, reposting itself
	 * every 1000 ms only while the service reports playing, so it stops on its own once playback
	 * pauses or stops. With no seek bar it falls through to the player-view check and does not
	 * repost.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means no position is known; the time text then shows
					// "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The check happens after the update, so the last position before a pause is
					// still drawn once.
					if (audioService.isPlaying())
						seekBar.postDelayed(Podcast_1603635342_fef2647a83.this.progressUpdater, 1000L);

					// Returning here skips the player-view check that runs only when no seek bar
					// was found.
					return;
				}

				isPlayerViewEnabled();
			}
		}
	};

	/*---------------------------------------------------------------------
	 * Method - AndromoActivity overrides
	 *---------------------------------------------------------------------*/

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1603635342_fef2647a83_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker, with the "material" key, whether the parent screen named by
		// getParentClassNamesArray can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Sets up the list, restores saved state, then picks the playlist source: resource arrays when
	 * the playlist can't be expanded, otherwise a LOAD request to the playlist manager whose
	 * answer arrives in PlaylistManagerReceiver. recyclerView must be set before the resource
	 * branch, because that branch calls refreshList right away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// get the shared broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// set the title
		setToolbarTitle(R.string.Podcast_1603635342_fef2647a83_activity_title);

		// setup the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The category id is looked up only while it still holds the -1 default.
		if (podcastCategoryId == -1)
			podcastCategoryId = AppUtils.getCategoryId(this);

		// restore instance state
		boolean showingOrGettingTrackInfo = false;
		// Keys read here are the ones written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			// The local also becomes true when a lookup was pending, and it then forces a reload
			// with no age limit below.
			showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingOrGettingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the progress dialog was up when the activity was
			// destroyed; the recreated dialog's onPrepareDialog starts the lookup again.
			if (this.gettingTrackItem != null)
				showingOrGettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// if there's status text, restore it
			statusText = savedInstanceState.getString("StatusText");
			// Restored text is pushed to the track title view at once, looking the view up if
			// needed.
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// AutoPlayTrack defaults to -1, so an intent without it leaves auto-play to the
		// autoPlayPending rule.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// auto-play the playlist on a first start that didn't come from the notification
		this.autoPlayPending = (savedInstanceState == null && !fromNotification);

		// When the manager is not already loading, this decides the source; otherwise a request is
		// in flight and only the flags and spinner are brought in line with it.
		if (!Podcast_1603635342_fef2647a83_PlaylistManager.isLoading(this))
		{
			// playlist can be expanded?
			this.playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast_1603635342_fef2647a83_track_types,
					R.array.Podcast_1603635342_fef2647a83_track_files);

			if (this.playlistExpandable)
			{
				// The age limit is sent as MAX_AGE_MILLISECS: 86400000 ms, which is 24 hours, on a
				// normal start, and 0 when track info was shown or being fetched before
				// recreation.
				this.needRefreshAction = true;

				// reload right away while track info is being shown or fetched
				long maxAge = (!this.showingTrackInfo && !showingOrGettingTrackInfo
						? 86400000L
						: 0L);

				// issue a service request to load the playlist
				Intent loadIntent = new Intent(
						"com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.action.LOAD",
						null,
						this,
						Podcast_1603635342_fef2647a83_PlaylistManager.class);

				// The same file name is used by requestPlaylistSave, startPlaylistExpand and
				// buildPlayIntent, so load, save, expand and the service's reload all work on one
				// file.
				loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
						"Podcast_1603635342_fef2647a83_playlist.json");

				loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

				// start service!
				startService(loadIntent);
			}
			else
			{
				// the playlist can't be expanded, so build it from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Asset uris in this playlist are relative to this folder; the asset info lookup
				// in onPrepareDialog and setAsRingtone pass it on.
				builder.folder = "Podcast_1603635342_fef2647a83/podcast_playlist_29";
				// Builds one item per entry of four parallel resource arrays holding file, title,
				// description and track type.
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
						this,
						R.array.Podcast_1603635342_fef2647a83_track_files,
						R.array.Podcast_1603635342_fef2647a83_track_titles,
						R.array.Podcast_1603635342_fef2647a83_track_descriptions,
						R.array.Podcast_1603635342_fef2647a83_track_types);

				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				// On a fresh activity neither a playlist nor a bound service exists yet, so
				// getShuffleModeValue returns SEQUENTIAL here.
				resourceBuilder.shuffleMode = getShuffleModeValue();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83_Episode";

				// refreshList runs right away because this playlist needs no service round trip.
				this.playlist = resourceBuilder.build();

				// the playlist is not null, so refresh the adapter right away
				refreshList();
			}
		}
		else
		{
			// With saved state the restored flags are kept; without it the expandable check
			// decides both the flag and whether the refresh item is needed.
			if (savedInstanceState == null)
			{
				// playlist can be expanded? then a refresh action is needed
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Podcast_1603635342_fef2647a83_track_types,
						R.array.Podcast_1603635342_fef2647a83_track_files);
			}

			// If the manager is mid-expansion the spinner is requested; with no menu yet,
			// startRefreshAnimation only records it for onCreateOptionsMenu.
			if (Podcast_1603635342_fef2647a83_PlaylistManager.isExpanding(this))
			{
				// show progress of the current expansion
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front, even with nothing
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load an ad
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// remember the display rotation
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// With no default display lastRotation keeps its -1 default.
		if (display != null)
			lastRotation = display.getRotation();
	}

	/**
	 * Walks every playlist item on a worker thread and repairs its cache entry: pinned entries
	 * without a file are unpinned, downloaded but unpinned entries are pinned or reset to NONE,
	 * queued remote non-live items are downloaded, and stale PLAYING or STREAMING marks are set to
	 * STOPPED. When the audio service is bound, the playing item's status is also copied from the
	 * service. It reads the activity's fields directly and returns true when any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// A local copy is taken once, so the loop keeps working with the same service even if
			// onStop clears the field while it runs.
			final AudioCacheService audioCacheService = Podcast_1603635342_fef2647a83.this.audioCacheService;
			boolean changed = false;

			if (playlist != null && audioCacheService != null)
			{
				// Storage availability decides whether a cache file may be trusted; download
				// permission decides whether queued items are fetched.
				final boolean isCacheAllowed = StorageUtils.isAvailable();
				final boolean isSyncAllowed = StorageUtils.isDownloadAllowed();

				if (audioService != null)
				{
					// When the service plays some other playlist, the placeholder from
					// AudioItem.empty() stands in for the playing item.
					final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					final AudioItem playingItem = (isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty());
					// The loop stops early once cancel is requested, so a cancelled sync leaves
					// the remaining items untouched.
					for (int i = 0, len = playlist.size(); i < len && !isCancelled(); ++i)
					{
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
							continue;

						final String uri = audioItem.uri;
						final boolean isPlayingItem = audioItem.isSameAs(playingItem);

						if (audioCacheService.isInCache(uri))
						{
							final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							// A pinned entry is kept only if storage is available and its file
							// exists; a pinned entry whose file is gone is unpinned.
							if (cacheItem.downloaded)
							{
								// pinned but no file on disk: unpin it
								if (!(isCacheAllowed && cacheFileExists(audioCacheService, cacheItem.fileName)))
								{
									audioCacheService.setFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								// downloaded but not pinned: pin it if the file exists, else reset it
								if (isCacheAllowed && cacheFileExists(audioCacheService, cacheItem.fileName))
									audioCacheService.setFlag(uri, true);
								else
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);

								changed = true;
							}

							// if this item is queued, try to download it
							CacheItem.CacheStatus status = cacheItem.status;
							// The status comes from the CacheItem read before any change above.
							// Queued items are downloaded only when downloads are allowed and the
							// item is remote and not a live stream; a PLAYING or STREAMING mark on
							// an item the service is not playing from this playlist is reset to
							// STOPPED.
							if (isSyncAllowed && status == CacheItem.CacheStatus.QUEUED)
							{
								if (audioItem.isRemote()
										&& !audioItem.type.isLiveStream())
								{
									audioCacheService.download(audioItem.uri, false);
								}
							}
							else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
									&& (!isPlaylistPlaying || !isPlayingItem))
							{
								// marked as in use, but the service is not playing it
								audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}

						// update the status of the playing item
						if (isPlaylistPlaying && isPlayingItem)
						{
							// The service's playing item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other service state the item is
							// skipped without a status write.
							CacheItem.CacheStatus playingStatus;
							if (audioService.isPlaying())
							{
								playingStatus = (audioService.isStreaming()
										? CacheItem.CacheStatus.STREAMING
										: CacheItem.CacheStatus.PLAYING);
							}
							else
							{
								if (!audioService.isPaused())
									continue;

								playingStatus = CacheItem.CacheStatus.PAUSED;
							}

							audioCacheService.setStatus(uri, playingStatus);
							changed = true;
						}
					}
				}
				else
				{
					// Without the audio service only the pin and file repair runs; queue handling
					// and play status are left until the service is bound.
					for (int i = 0, len = playlist.size(); i < len && !isCancelled(); ++i)
					{
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
							continue;

						final String uri = audioItem.uri;
						if (audioCacheService.isInCache(uri))
						{
							final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded)
							{
								// pinned but no file on disk: unpin it
								if (isCacheAllowed && cacheFileExists(audioCacheService, cacheItem.fileName))
									continue;

								audioCacheService.setFlag(uri, false);
							}
							else
							{
								// Entries that are neither pinned nor DOWNLOADED need no repair
								// here and are skipped.
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									continue;

								// downloaded but not pinned: pin it if the file exists, else reset it
								if (isCacheAllowed && cacheFileExists(audioCacheService, cacheItem.fileName))
									audioCacheService.setFlag(uri, true);
								else
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
							}

							// Reached only after an unpin, pin or reset; a pinned entry whose file
							// exists continues before this line and does not count as a change.
							changed = true;
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			// False when there is no playlist or no cache service, so onPostExecute then leaves
			// the list as it is.
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// Runs on the UI thread; a cancelled or unchanged sync does not redraw the list.
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Sets the local layout file for this activity.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			// resume ads
			AdManager.onActivityRestart();
		}
	}

	/**
	 * Refreshes the player type, binds the audio service, starts and binds the cache service, and
	 * registers the four local receivers. Each receiver is registered only while its field is
	 * null, and onStop unregisters and clears it, so calling onStart again before onStop does not
	 * register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bind to the audio service if we haven't already and no bind is pending
		if (!serviceBound && !serviceBindRequested)
		{
			// The flag is set before bindService, so another onStart before the connection arrives
			// does not bind a second time.
			serviceBindRequested = true;
			Intent startIntent = new Intent(
					"com.ixlerel.dev33120.app971323.audio.action.START",
					null,
					this,
					AudioService.class);

			// Player type 2 is the same mode written to audioService.playerType elsewhere in this
			// screen.
			startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT asks the system to treat it as important while bound.
		if (!cacheServiceBound && !cacheServiceStarted)
		{
			cacheServiceStarted = true;

			// start the cache service
			Intent startIntent = new Intent(
					"com.ixlerel.dev33120.app971323.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);

			startService(startIntent);

			bindService(startIntent,
					audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && audioCacheService != null)
		{
			// Reached only when a bound cache service is still held; the active file is selected
			// again, and the secondary preloaded, in case other screens switched it.
			audioCacheService.setActiveFile(PRIMARY_CACHE_FILENAME);
			audioCacheService.preloadFile(SECONDARY_CACHE_FILENAME);
		}

		// associate our audio cache receiver
		if (audioCacheServiceReceiver == null)
		{
			// Seven cache actions are listed; AudioCacheServiceReceiver reacts to all but
			// CANCELLED.
			IntentFilter receiverFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
			receiverFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
			receiverFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
			receiverFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
			receiverFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
			receiverFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, receiverFilter);
		}

		// associate our audio service receiver
		if (audioServiceReceiver == null)
		{
			// TRACK_CHANGED is listed but AudioServiceReceiver takes no action for it.
			IntentFilter receiverFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
		}

		// associate our set ringtone receiver
		if (setRingtoneReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
		}

		// associate our playlist manager receiver
		if (playlistManagerReceiver == null)
		{
			// PLAYLIST_SAVED is listed but PlaylistManagerReceiver takes no action for it.
			IntentFilter receiverFilter =
					new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
		}
	}

	/**
	 * Undoes onStart: it requests a playlist save, cancels the cache sync, unbinds the audio
	 * service, drops the adapter's cache, requests a cache save, unbinds the cache service,
	 * unregisters every receiver, forgets cached views and stops the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// save the expandable playlist unless a save is already running
		if (playlistExpandable && !Podcast_1603635342_fef2647a83_PlaylistManager.isSaving(this))
			requestPlaylistSave();

		// cancel(true) may interrupt the worker thread; once cancelled, onPostExecute does not run
		// for that task, so it cannot redraw after the activity stops.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again; audioService itself is kept
		// until onDestroy.
		if (serviceBound)
		{
			// Detach our existing connection.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// release the adapter's cache snapshot
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCache((CacheSnapshot) null);

		// release audio cache
		AudioCacheService.requestSave(this, audioCacheService);

		// The cache save is requested before the service reference is dropped here, so the request
		// still has the instance.
		if (cacheServiceBound)
		{
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		// disassociate our receivers
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// disassociate the track title
		trackTitleText = null;

		// disassociate the seek bar
		seekBar = null;

		// if we have an animation running, stop it
		stopRefreshAnimation();
	}

	/**
	 * Everything written here is read back in onCreate under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Written only while a lookup is pending, so a missing key reads back as null and no
		// lookup is resumed.
		if (gettingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored offset is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the list position and player state to preferences, so refreshList can scroll back
	 * after the list is rebuilt.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveScrollPosition();

		retainingInstance = false;
	}

	/**
	 * The lookup task is cancelled before super so its callback cannot show a dialog on a
	 * destroyed activity; the pending item and service reference are cleared as well.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * The system write-settings screen returns here. If writing is now allowed, the pending
	 * request resumes through setRingtoneOrRequest, which may still ask for storage permission;
	 * otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_CODE_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					// re-initiate the pending ringtone request
					if (ringtoneType != -1 && ringtoneItemIndex != -1)
					{
						setRingtoneOrRequest(ringtoneType, ringtoneItemIndex);
					}
				}
				else
				{
					ringtoneType = -1;
					ringtoneItemIndex = -1;
				}

				break;
			}
			default:
				break;
		}

		// super is called for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the player buttons: play, pause and stop go to the service as start-service actions,
	 * prev and next go to the service only when it plays this playlist, and the shuffle and repeat
	 * indicators cycle their modes.
	 */
	@Override
	public void onClick(View view)
	{
		// if the ui is not ready do nothing
		if (view == null)
			return;

		final int id = view.getId();
		if (id == R.id.play)
		{
			// Play hands the activity's playlist to the service and asks it to start at the
			// playlist's current index, or at 0 when there is no playlist.
			if (audioService != null)
			{
				// start the play...
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				final Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						Podcast_1603635342_fef2647a83.this,
						audioService.getClass());

				intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
				startService(intent);

				getAnalyticsCategory();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(
						audioService.getPauseAction(),
						null,
						Podcast_1603635342_fef2647a83.this,
						audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(
						audioService.getStopAction(),
						null,
						Podcast_1603635342_fef2647a83.this,
						audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist it moves; otherwise only the local current
			// index moves and the list redraws, so the next Play starts from the new index.
			if (isPlaylistPlaying())
			{
				startService(new Intent(
						audioService.getPreviousAction(),
						null,
						Podcast_1603635342_fef2647a83.this,
						audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					// service isn't playing this playlist, go back in the playlist manually
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			// Same rule as prev: the service advances only if it plays this playlist, otherwise
			// the playlist index moves with a MANUAL reason.
			if (isPlaylistPlaying())
			{
				startService(new Intent(
						audioService.getNextAction(),
						null,
						Podcast_1603635342_fef2647a83.this,
						audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					// service isn't playing this playlist, advance in the playlist manually
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE; any other mode is treated as SHUFFLE and
			// becomes SEQUENTIAL. For example, SHUFFLE gives SEQUENTIAL and the "shuffle is off"
			// message.
			Playlist.ShuffleMode shuffleMode = getShuffleModeValue();
			String message;
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(shuffleMode, message);
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist the start is
			// getRepeatModeValue, which is OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeValue();
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Adds the context menu entries that apply to the playlist item at the given index.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// if the index is not valid, don't add anything
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		// Entries below pass index as the item id; onContextItemSelected reads it back from there.
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null)
			menu.setHeaderTitle(audioItem.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service only the share entry can be added.
		if (audioCacheService != null)
		{
			// Remote items without a cached file get download, stream and transport entries; local
			// or cached items go to the branch below with play and delete entries.
			if (audioItem != null
					&& audioItem.isRemote()
					&& !audioItem.isLocalFile()
					&& !audioCacheService.hasCachedFile(audioItem.uri))
			{
				if (downloadOptionsEnabled)
				{
					// Downloading is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED or
					// PLAYING. For example, a STREAMING item can still be downloaded, but
					// "download and play" is left out because it is already playing from the
					// stream.
					boolean canDownload = false;
					if (audioCacheService != null)
					{
						CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
						canDownload = status != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
					}

					// With canDownload false neither download entry is added, so an item already
					// queued shows neither.
					if (canDownload)
					{
						if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
						{
							menu.add(
									MENU_GROUP_DOWNLOAD_AND_PLAY_AUDIO,
									index,
									0, 				// ordering
									R.string.audio_context_menu_download_and_play);
						}

						menu.add(
								MENU_GROUP_DOWNLOAD_AUDIO,
								index,
								0, 				// ordering
								R.string.audio_context_menu_download);
					}
				}

				// if the item is downloading, show the cancel option
				if (audioCacheService != null
						&& audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING)
				{
					menu.add(
							MENU_GROUP_CANCEL_DOWNLOAD_AUDIO,
							index,
							0, 				// ordering
							R.string.audio_context_menu_cancel_download);
				}

				// show stream option if appropriate
				boolean canStream = false;
				// Streaming is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED or
				// PLAYING; a QUEUED item can still be streamed.
				if (audioCacheService != null)
				{
					CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
					canStream = status != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
				}

				if (canStream)
				{
					menu.add(
							MENU_GROUP_STREAM_AUDIO,
							index,
							0, 				// ordering
							R.string.audio_context_menu_stream);
				}

				// pause, stop and rewind apply to the current item of the playing playlist
				boolean isCurrent = (audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index));

				// isCurrent is true only when the service holds this playlist and index is the
				// playlist's current index; pause then needs the service to be playing.
				if (isCurrent && audioService.isPlaying())
				{
					menu.add(
							MENU_GROUP_PAUSE_AUDIO,
							index,
							0, 				// ordering
							R.string.audio_context_menu_pause);
				}

				if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(
							MENU_GROUP_STOP_AUDIO,
							index,
							0, 				// ordering
							R.string.audio_context_menu_stop);

					// we can rewind if a non-zero amount of time has elapsed
					if (audioService != null && audioService.getCurrentPosition() > 0)
					{
						menu.add(
								MENU_GROUP_REWIND_AUDIO,
								index,
								0, 				// ordering
								R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(audioItem.uri) > 0)
				{
					// a seek position is stored for this item
					menu.add(
							MENU_GROUP_REWIND_AUDIO,
							index,
							0, 				// ordering
							R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				// This branch judges the current item by the playlist's stored playback state
				// rather than by the service's playing and paused flags.
				boolean isCurrent = (audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index));

				// Play is offered for every item except the current one while it is Playing.
				AudioService.PlaybackState state = playlist.state;
				if (!isCurrent || state != AudioService.PlaybackState.Playing)
				{
					menu.add(
							MENU_GROUP_PLAY_AUDIO,
							index,
							0, 				// ordering
							R.string.audio_context_menu_play);
				}

				if (isCurrent)
				{
					if (state == AudioService.PlaybackState.Playing
							|| state == AudioService.PlaybackState.Preparing)
					{
						menu.add(
								MENU_GROUP_PAUSE_AUDIO,
								index,
								0, 				// ordering
								R.string.audio_context_menu_pause);
					}

					// Stop is offered for the current item in any state but Stopped, so a paused
					// or preparing item can be stopped.
					if (state != AudioService.PlaybackState.Stopped)
					{
						menu.add(
								MENU_GROUP_STOP_AUDIO,
								index,
								0, 				// ordering
								R.string.audio_context_menu_stop);
					}

					// we can rewind if a non-zero amount of time has elapsed
					if (audioService != null && audioService.getCurrentPosition() > 0)
					{
						menu.add(
								MENU_GROUP_REWIND_AUDIO,
								index,
								0, 				// ordering
								R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(audioItem.uri) > 0)
				{
					// a seek position is stored for this item
					menu.add(
							MENU_GROUP_REWIND_AUDIO,
							index,
							0, 				// ordering
							R.string.audio_context_menu_rewind);
				}

				// Delete appears only when the cache service reports a downloaded file for this
				// uri.
				if (audioItem != null && audioCacheService.hasCachedFile(audioItem.uri))
				{
					// we can delete downloaded files
					menu.add(
							MENU_GROUP_DELETE_AUDIO,
							index,
							0, 				// ordering
							R.string.audio_context_menu_delete);
				}
			}
		}

		// Sharing does not depend on the cache service, so it is the one entry that can appear
		// without it.
		if (shareEnabled)
		{
			menu.add(
					MENU_GROUP_SHARE,
					index,
					0, 				// ordering
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Inflates the options menu, shows share as an always-visible action or removes it, and keeps
	 * the refresh item only when needRefreshAction is set. A spinner requested before the menu
	 * existed is started once refreshMenuItem is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareItem)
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
		else
		{
			menu.removeItem(R.id.share);
		}

		// Removing the item also sets refreshMenuItem to null, so later startRefreshAnimation
		// calls only record the request.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	/**
	 * goto_current_track is visible only when the service holds this playlist and the playlist has
	 * a current index other than -1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null)
		{
			// only visible if our playlist is playing and has a current track
			boolean enabled = false;
			if (playlist != null && audioService != null)
			{
				boolean available = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				enabled = (available && index != -1);
			}

			menuItem.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id is the playlist index set in onCreateItemContextMenu; -1 means the item did not
	 * come from that menu and goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// get the index of the item that was clicked
		int index = item.getItemId();
		// Items from other menus return here without reaching the group switch.
		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// The info lookup itself starts in onPrepareDialog for the progress dialog, which reads
		// gettingTrackItem.
		if (groupId == MENU_GROUP_GET_INFO_AUDIO)
		{
			// get info about the item
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					gettingTrackItem = audioItem;
					showDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch (groupId)
		{
			// Ringtone, notification and alarm share one path: write-settings access first, then
			// setRingtoneOrRequest with the matching request code as the ringtone kind. Nothing
			// happens while the matching enabled flag is false.
			case MENU_GROUP_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setRingtoneOrRequest(PERMISSION_REQUEST_CODE_RINGTONE, index);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, index);
				}

				break;
			}
			case MENU_GROUP_NOTIFICATION:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setRingtoneOrRequest(PERMISSION_REQUEST_CODE_NOTIFICATION, index);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, index);
				}

				break;
			}
			case MENU_GROUP_ALARM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setRingtoneOrRequest(PERMISSION_REQUEST_CODE_ALARM, index);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM, index);
				}

				break;
			}
			case MENU_GROUP_SHARE:
			{
				// share an item
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// The shared text is built by buildListeningText; the category-based
							// text below replaces it only when it is empty.
							String listenText = buildListeningText(audioItem);

							// if no text, use a more generic message featuring the category name
							if (listenText.length() == 0)
								listenText = getString(R.string.listening_to, AppUtils.getAppName(this, podcastCategoryId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listenText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			// Builds a PendingIntent that plays this index and hands it with the download, either
			// straight to the bound cache service or through a DOWNLOAD intent with AUTOPLAY
			// extras when the service is not bound.
			case MENU_GROUP_DOWNLOAD_AND_PLAY_AUDIO:
			{
				// download the item and play as soon as it's downloaded
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						PendingIntent autoplayIntent = buildPendingPlay(
								this,
								playlist,
								index,
								audioItem.title,
								RequestCodes.next());

						// getService can return null here, and the user is then told the audio
						// service could not be started.
						if (autoplayIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								// issue request to download the uri
								Intent intent = new Intent(
										"com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}

							getAnalyticsCategory();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}
			// Same two paths as download-and-play without an autoplay intent; live streams and
			// non-remote items are ignored.
			case MENU_GROUP_DOWNLOAD_AUDIO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent(
									"com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.download(audioItem.uri, false);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound service; with no service nothing is sent.
			case MENU_GROUP_CANCEL_DOWNLOAD_AUDIO:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			// Stream and play share playTrack, which also passes any stored seek position.
			case MENU_GROUP_STREAM_AUDIO:
			case MENU_GROUP_PLAY_AUDIO:
			{
				// stream or play a track
				playTrack(index);

				getAnalyticsCategory();
				getActivityTitleForAnalytics();
				break;
			}
			// Acts only if index is the current item of the playlist the service holds; the
			// service is marked active before the pause action is sent.
			case MENU_GROUP_PAUSE_AUDIO:
			{
				// pause the track if it's the current track in the playing playlist
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							Podcast_1603635342_fef2647a83.this,
							audioService.getClass()));
				}
				break;
			}
			case MENU_GROUP_STOP_AUDIO:
			{
				// stop the track if it's the current track in the playing playlist
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(
							audioService.getStopAction(),
							null,
							Podcast_1603635342_fef2647a83.this,
							audioService.getClass()));
				}

				break;
			}
			// For the current item the service seeks to 0 and the stored position is reset; for
			// any other item only the stored position is reset. For example, an item stored at
			// 90000 ms is reset to 0, so the next playTrack sends SEEK_TO 0.
			case MENU_GROUP_REWIND_AUDIO:
			{
				// seek back to the start of the track
				if (audioService != null && playlist != null)
				{
					boolean rewound = false;
					// Both branches mark the list for redraw so the row's progress display
					// updates.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);

						// reset the stored position in the cache
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(index), 0);

						rewound = true;
					}
					else if (audioCacheService != null)
					{
						// reset the stored position in the cache
						audioCacheService.setProgress(playlist.getUri(index), 0);
						rewound = true;
					}

					if (rewound)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;
			}
			// The file is deleted through the bound service or, without it, through a DELETE
			// intent; a deletion that touches this playlist is announced by
			// AudioCacheServiceReceiver.
			case MENU_GROUP_DELETE_AUDIO:
			{
				// delete the item's downloaded file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent(
									"com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}

				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Returns true for every handled group, including ones that did nothing because a flag was
		// off or no playlist existed.
		return true;
	}

	/**
	 * The info dialog inflates its view into trackInfoView and clears showingTrackInfo on OK or
	 * cancel. The progress dialog is indeterminate; cancelling it cancels the lookup and removes
	 * the dialog so a fresh one is built next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case SHOW_DIALOG_TRACK_INFO:
			{
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views
				// after creation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, 
								new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick(DialogInterface dialogInterface, int which)
									{
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public final void onCancel(DialogInterface dialogInterface)
									{
										showingTrackInfo = false;
									}
								})
						.create();
				break;
			}

			case SHOW_DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// With no task yet the cancel listener changes nothing, and the dialog just
				// closes.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackItem = null;
									removeDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
								}
							}
						}
				);
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Runs each time a dialog is shown. The info dialog fills its title, then shows or hides each
	 * of the artist, album, year, status and description sections depending on whether its value
	 * is non-empty. The progress dialog starts the right lookup for gettingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			default:
			{
				break;
			}

			// Nothing is filled unless showingTrackInfo is set, which showTrackInfoDialog does
			// before it shows the dialog.
			case SHOW_DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						// A null or empty title is replaced by the no-title string, so the title
						// line is never left blank.
						text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle :
								getString(R.string.track_has_no_title)));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Heading, separator and value are shown or hidden together, so an empty
					// artist leaves no empty heading; the same pattern repeats for the following
					// sections.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text is laid out;
							// trackInfoScrollY is 0 for a fresh lookup and the saved offset after
							// recreation.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}

				break;
			}
			// Starts the info lookup that fits the pending item: stream info for live streams,
			// asset info for assets, and a URL lookup otherwise. Each result ends by removing the
			// progress dialog and showing the info dialog.
			case SHOW_DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem itemForHandler = this.gettingTrackItem;
				if (itemForHandler != null)
				{
					// A live stream whose uri matches lastBadHtml skips the fetch and opens the
					// dialog with empty metadata; onError records the failing uri for that check.
					if (itemForHandler.type.isLiveStream())
					{
						if (submitUrlForExtension(itemForHandler.uri))
						{
							this.gettingTrackItem = itemForHandler;
							StreamInfoTask task = new StreamInfoTask(new InfoCallback()
							{
								@Override
								public void onMetadata(StreamMetadata data)
								{
									showTrackInfoDialog(itemForHandler, (data == null ? StreamMetadata.empty() : data));
								}

								@Override
								public void onError(String html, int code)
								{
									// remember the url so its stream info is not requested again
									lastBadHtml = itemForHandler.uri;
									showTrackInfoDialog(itemForHandler, StreamMetadata.empty());
								}
							});
							trackInfoTask = task;
							task.execute(new String[]{itemForHandler.uri});
							return;
						}

						showTrackInfoDialog(itemForHandler, StreamMetadata.empty());
						return;
					}

					this.gettingTrackItem = itemForHandler;
					// For non-live items both outcomes open the dialog with empty metadata, and the
					// file's tags fill artist, album and year. Title and description come from the
					// item itself.
					InfoCallback responseHandler = new InfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo data)
						{
							new Podcast_1603635342_fef2647a83_TrackInfoCallback(Podcast_1603635342_fef2647a83.this, itemForHandler).onTrackInfo(data);
						}

						@Override
						public void onError(String html, int code)
						{
							showTrackInfoDialog(itemForHandler, StreamMetadata.empty());
						}
					};

					// Asset items are read from the APK through an asset file descriptor rather
					// than fetched.
					if (itemForHandler.isAsset())
					{
						// asset items are read from the asset file
						AssetInfoTask task = new AssetInfoTask(responseHandler);
						trackInfoTask = task;
						try
						{
							String path = itemForHandler.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The folder is joined with a slash, e.g. folder "a/b" and uri
							// "ep1.mp3" give "a/b/ep1.mp3"; a null or empty folder leaves the uri
							// as it is.
							String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + path : path);

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							return;
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the pending state is cleared and the
							// info dialog opens with only the item's own fields, posted through
							// the handler like the other outcomes.
							e.printStackTrace();

							trackInfoTask = null;
							this.gettingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
										applyTrackInfo(itemForHandler, StreamMetadata.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(SHOW_DIALOG_TRACK_INFO);
									}
								});
							}
							return;
						}
					}

					// internet uri
					UrlInfoTask task = new UrlInfoTask(responseHandler);
					// Items that are neither live nor assets are looked up through UrlInfoTask
					// with their uri.
					trackInfoTask = task;
					task.execute(new String[]{itemForHandler.uri});
					return;
				}

				// no track item to get info for
				if (handler != null)
				{
					// With no pending item the progress dialog removes itself; removal is posted,
					// so it runs after this prepare call returns.
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(SHOW_DIALOG_GETTING_TRACK_INFO);
						}
					});
				}

				break;
			}
		}
	}

	/**
	 * Marks that the framework is keeping a non-configuration instance; onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The request code is the ringtone kind chosen in setRingtoneOrRequest; when storage
	 * permission is granted, the stored item index is set as the matching RingtoneManager type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_CODE_RINGTONE:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(ringtoneItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_CODE_NOTIFICATION:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(ringtoneItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_CODE_ALARM:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(ringtoneItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every request code, whether granted, denied or not
		// one of ours.
		ringtoneType = -1;
		ringtoneItemIndex = -1;
	}

	/**
	 * Options menu actions; any item not handled here, or a mode item with no playlist, is passed
	 * to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eventWasHandled = true;

		switch (item.getItemId())
		{
			// The episode screen gets the track index as an extra, while the playlist itself goes
			// to the playlist manager's shared slot.
			case R.id.goto_current_track:
			{
				boolean started = false;
				if (playlist != null && audioService != null)
				{
					boolean available = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (available && index != -1)
					{
						final Intent intent = new Intent(Podcast_1603635342_fef2647a83.this, Podcast_1603635342_fef2647a83_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);

						// hand the playlist to the playlist manager instead of the intent
						Podcast_1603635342_fef2647a83_PlaylistManager.setLoadedPlaylist(playlist);

						startActivity(intent);
						started = true;
					}
				}

				if (!started)
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}

			case R.id.preferences:
			{
				// start the preferences activity
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				break;
			}

			// Saving the scroll position first lets refreshList scroll back once the expanded
			// playlist arrives.
			case R.id.refresh:
			{
				// save the scroll position before the list is reloaded
				saveScrollPosition();

				// start the playlist expansion
				startPlaylistExpand();

				getAnalyticsCategory();
				getActivityTitleForAnalytics();
				break;
			}

			// The three repeat items report unhandled when there is no playlist, so the base class
			// gets them.
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					eventWasHandled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					eventWasHandled = false;
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					eventWasHandled = false;
				break;
			}

			// Shares the service's now-playing text and current item uri when the service is
			// active, otherwise the playlist's current item, and a generic category message when
			// both give nothing.
			case R.id.share:
			{
				// share the current track or playlist item
				String listenText = "";

				// Text equal to the no_track string is not shared, but the current item's uri is
				// still appended after a space.
				if (audioService != null && audioService.isActive())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						listenText = getString(R.string.listening_to, trackTitle);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (listenText.length() > 0)
							listenText += " ";

						listenText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					listenText = buildListeningText(playlist.getCurrentItem());
				}

				// if we have no text, send something generic
				if (listenText.length() == 0)
				{
					listenText = getString(R.string.listening_to, AppUtils.getAppName(this, podcastCategoryId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listenText);
				startActivity(intent);

				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null)
					setShuffleMode(shuffleMode, null);
				else
					eventWasHandled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null)
					setShuffleMode(shuffleMode, null);
				else
					eventWasHandled = false;
				break;
			}

			case R.id.stop:
			{
				// tell the audio service to stop
				if (audioService != null)
				{
					startService(new Intent(
							audioService.getStopAction(),
							null,
							Podcast_1603635342_fef2647a83.this,
							audioService.getClass()));
				}
				break;
			}

			default:
			{
				// we didn't handle this
				eventWasHandled = false;
				break;
			}
		}

		// The base class is asked only when the event was not handled above.
		return eventWasHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * A color of -1 is ignored, so swatchColor keeps its earlier value.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
			swatchColor = color;
	}

	/**
	 * Reacts to audio service broadcasts only while the service holds this activity's playlist;
	 * state changes redraw the list, position changes update the seek bar and time text, and
	 * errors become the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// only react while our playlist is the one being played
			if (!isPlaylistPlaying())
				return;

			// The early return above means broadcasts about another playlist never touch this
			// screen's views.
			if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);

				// refresh the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action))
			{
				// show the position
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				// The seek bar is looked up again because onStop clears it; its maximum is
				// refreshed from the service's duration on every position update.
				if (seekBar != null)
				{
					int current = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(current);
					setCurrentTimeText(formatTime(current));
					return;
				}

				isPlayerViewEnabled();
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
			}
			else if (!"com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action))
			{
				// The error message becomes the status text, which is saved across recreation.
				String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
				if (message != null)
					setStatusText(message);
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// ringtone was set
			}
			else if ("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action))
			{
				// ringtone could not be set
			}
		}
	}

	/**
	 * Reacts to cache broadcasts: status changes redraw the list, deletions of this playlist's
	 * items are announced, loading of either cache file starts a sync, and errors with a non-empty
	 * message show a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();

			String action = intent.getAction();

			// Any status change in the cache, even for an item outside this playlist, redraws the
			// whole list.
			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
					playlist.indexOfUri(uri);
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action))
			{
				// let the user know if an item of this playlist was deleted
				String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				// The toast appears only when the deleted uri belongs to this playlist.
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
				{
					Toast.makeText(Podcast_1603635342_fef2647a83.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action))
			{
				// Only this screen's two cache files trigger a sync; loads of other files are
				// ignored.
				String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
				if (filename != null
						&& (filename.equals(PRIMARY_CACHE_FILENAME)
								|| filename.equals(SECONDARY_CACHE_FILENAME)))
				{
					// sync the cache with the current playlist
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if (!"com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(Podcast_1603635342_fef2647a83.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded playlist replaces the current
	 * one, a missing saved playlist starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playlistPlaying becomes false only when there is no service, or the service
				// holds a different non-null playlist. For example, a bound service with no
				// playlist leaves it true, so the loaded list is handed to the service below.
				boolean playlistPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					playlistPlaying = false;
				}

				// The shuffle mode is read before the playlist field is replaced, so the old
				// playlist's shuffle setting carries over to the loaded one; repeat is set to OFF.
				Playlist.RepeatMode repeatMode = getRepeatModeValue();
				Playlist.ShuffleMode shuffleMode = getShuffleModeValue();

				Playlist loadedPlaylist = Podcast_1603635342_fef2647a83_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing first sets the current index from the service, so refreshList binds
					// and auto-plays against the right track.
					syncPlaylistWithService(playlist);
					refreshList();
					// A freshly loaded playlist is saved back at once; expanded playlists are
					// saved by the manager through the SAVE_AFTER_EXPANDING extra.
					requestPlaylistSave();

					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isAutoRefreshEnabled();
					isPlayerViewEnabled();
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// the saved playlist is not available; expand it
				startPlaylistExpand();
			}
			else if ("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					playlistPlaying = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatModeValue();
				Playlist.ShuffleMode shuffleMode = getShuffleModeValue();

				Playlist loadedPlaylist = Podcast_1603635342_fef2647a83_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshList();

					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}

				// The spinner stops even when no expanded playlist was delivered.
				stopRefreshAnimation();
			}
			else if (!"com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an ERROR_EXPANDING status stops the spinner; a status string that is not a
				// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
				String status = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Takes over the current track and playback state from the service's playlist
	 * and hands the given playlist to the service.
	 */
	private void syncPlaylistWithService(Playlist targetPlaylist)
	{
		// Nothing happens without a bound service or a target playlist; without a service playlist
		// the target is simply handed over.
		if (audioService != null && targetPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// The comparison is with the playlist field, which both callers have already set
				// to targetPlaylist; when they are equal, only the playback state is copied.
				if (!servicePlaylist.equals((Object) playlist))
				{
					// A service playing some other playlist keeps it: the method returns before
					// the hand-over below.
					if (!servicePlaylist.isSamePlaylist(targetPlaylist))
						return;

					// The service playlist's index is trusted only if its item matches the
					// service's current item; otherwise the current item is searched in the
					// target, first as an item and then by uri. For example, index 3 no longer
					// holding the playing item, found at 5, makes 5 the target's current index.
					int targetIndex = servicePlaylist.getCurrentIndex();
					if (targetIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(targetIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							targetIndex = targetPlaylist.indexOf(audioItem);
							if (targetIndex == -1)
								targetIndex = targetPlaylist.indexOfUri(audioItem.uri);
						}
						else
						{
							targetIndex = -1;
						}
					}

					if (targetPlaylist.isValidIndex(targetIndex))
						targetPlaylist.setCurrentIndex(targetIndex);
				}

				// The target takes the service's playback state, so rows show playing or paused
				// correctly after the swap.
				targetPlaylist.state = audioService.getPlaybackState();
			}

			// The target is handed over even when only the state was copied, so the service and
			// the activity end up with the same object.
			audioService.setPlaylist(targetPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The mode comes from the playlist when there is one, else from the bound service, else
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleModeValue()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Every caller gets OFF, so each new or reloaded playlist starts with repeat off.
	 */
	private static Playlist.RepeatMode getRepeatModeValue()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Gives "podcast_event".
	 */
	private static String getAnalyticsCategory()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	private static boolean isPlayerViewEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return false;
	}

	private static boolean isCacheEnabled()
	{
		return true;
	}

	private static boolean isAutoRefreshEnabled()
	{
		return false;
	}

	/**
	 * The position is in milliseconds, as the service's getCurrentPosition and the SEEK_POSITION
	 * extra supply it.
	 */
	private static String formatTime(int position)
	{
		return TimeFormatter.formatMillis(position);
	}

	/**
	 * False for a null service or a null or empty path; otherwise the cache service resolves the
	 * name to a path that is checked on disk.
	 */
	private boolean cacheFileExists(AudioCacheService audioCacheService, String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * False for a null url or for the uri whose lookup last failed.
	 */
	boolean submitUrlForExtension(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * A new task is created on every call, because an AsyncTask can execute only once.
	 */
	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute();
	}

	/**
	 * The view is looked up once and kept; onStop does not clear this reference.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	/**
	 * Reads the index saved by saveScrollPosition from this activity's private preferences,
	 * defaulting to 0, so the list scrolls to the top the first time.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int itemIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(itemIndex);
		}
	}

	/**
	 * Saves the first fully visible row, plus the playlist's playback state name and current
	 * index.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, such as an empty list, and is stored as 0.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == -1)
				itemIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", itemIndex);

					// persist the player state
					if (playlist != null)
					{
						// The state is saved as the enum constant's name.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the status text on the track title view.
	 */
	private void setStatusText(String text)
	{
		// The text is stored before the view lookup, so it survives for onSaveInstanceState even
		// when the view is not found.
		statusText = text;

		if (trackTitleText == null)
			trackTitleText = (TextView) findViewById(R.id.track_title);

		if (trackTitleText != null)
			trackTitleText.setText(text);
	}

	/**
	 * Binds the playlist to the list and performs a pending auto-play.
	 */
	private void refreshList()
	{
		// Binds the playlist to the list, restores the scroll position and runs any pending
		// auto-play. The adapter is created once with this activity as its three listeners; later
		// calls only swap in the playlist and the cache.
		if (recyclerView == null)
			return;

		// A cache service bound before the adapter existed is passed in at creation; afterwards it
		// is set only when non-null, so an existing cache is not cleared here.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast_1603635342_fef2647a83));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);

				if (audioCacheService != null)
					adapter.setCache(audioCacheService);
			}
		}

		// The scroll position is restored each time, so a reloaded list returns to the row saved
		// by the last saveScrollPosition.
		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			// Auto-play runs only if the service is stopped, or paused on a different playlist;
			// for example, a service paused on this same playlist is left paused. The track index
			// from the intent wins over playing from index 0.
			if (autoPlayTrack >= 0)
			{
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !serviceHasPlaylist)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				// With nothing pending the method returns without touching the flag; with no
				// service yet, the pending request waits for onServiceConnected.
				if (!autoPlayPending)
					return;

				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !serviceHasPlaylist)
					playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Sets the repeat mode on the service and the playlist, stores its name under REPEAT_MODE, and
	 * shows the message through the shared toast when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// save the repeat mode
		SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", MODE_PRIVATE);
		// commit writes synchronously on the calling thread.
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applied to both the service and the playlist, as setRepeatMode does with the repeat mode,
	 * and announced through the same reused toast. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Unlike setRepeatMode, the shuffle mode is not written to preferences; it lives only in
		// the service and the playlist.
		if (audioService != null)
			audioService.setShuffleMode(shuffleMode);

		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			toast.setText(message);
			toast.show();
		}
	}

	@Override
	public void onEpisodeClick(int index)
	{
		// Negative indices are ignored, so a row without a valid position opens nothing.
		if (index < 0)
			return;

		// go to the episode screen
		final Intent intent = new Intent(Podcast_1603635342_fef2647a83.this, Podcast_1603635342_fef2647a83_Episode.class);
		// CLEAR_TOP reuses an existing episode screen in the task rather than stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);

		// hand the playlist to the playlist manager instead of the intent
		Podcast_1603635342_fef2647a83_PlaylistManager.setLoadedPlaylist(playlist);

		// show an ad, then start the activity
		AdManager.runAfterAd(this, new IntentRunnable(this, intent));
	}

	/**
	 * Fills in the track info fields from the item and its stream metadata.
	 */
	private void applyTrackInfo(AudioItem audioItem, StreamMetadata metadata)
	{
		// With real metadata the title gets the current song after a blank line, and the status
		// block lists online state, listeners, peak, maximum and bitrate on separate lines.
		// Otherwise only the item's title is used and the status is empty.
		String shoutcast;
		// The check is by reference against the empty() instance, so only that object counts as no
		// metadata.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// For example, title "Show" and song "Song A" on a "\n" separator give "Show\n\nSong
			// A"; an empty song title leaves just "Show".
			trackInfoTitle = (metadata.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: audioItem.title);

			// A non-zero status is shown as online and zero as offline.
			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator + getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
					+ lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
					+ lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
					+ lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// Artist, album and year are cleared, so onPrepareDialog hides those sections for every
		// lookup that passes through here.
		trackInfoDescription = audioItem.description;
	}

	void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata metadata)
	{
		// The pending state is cleared right away, so a recreated activity does not restart a
		// lookup that has already answered.
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null)
		{
			// Dialog changes are posted to the handler, so they run on its thread whatever thread
			// delivered the result.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(SHOW_DIALOG_GETTING_TRACK_INFO);

					applyTrackInfo(audioItem, metadata);

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(SHOW_DIALOG_TRACK_INFO);

					submitUrlForExtension(audioItem.uri);
				}
			});
		}
	}

	private void setAsRingtone(int index, int type)
	{
		// Checks, in order, mounted external storage, a playlist, a valid index, a non-live item
		// and, for ringtones only, telephony; each failure shows its own toast.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					// abort if it's live
					if (audioItem.type.isLiveStream())
					{
						final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					// abort if there's no telephony and it's a ringtone
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The item, its playlist's folder and the ringtone type go to
					// SetRingtoneService, which reports back through the broadcasts
					// SetRingtoneReceiver listens for.
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private void playTrack(int index)
	{
		// set the track into the playlist
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The playlist's index is set even when the service is not bound, so a later Play starts
		// from this track.
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			audioItem = adapter.getItem(index);

		if (audioItem != null && audioService != null)
		{
			// start the play...
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			final Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					Podcast_1603635342_fef2647a83.this,
					audioService.getClass());

			// The track index is sent explicitly, because the service may hold a different current
			// index than the adapter shows.
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", index);

			// seek to the position stored in the cache, if any
			if (audioCacheService != null)
			{
				// getProgress returns the stored playback position; any value of 0 or more is sent
				// as SEEK_TO, so a rewound item at 0 starts from the beginning.
				int seekTo = audioCacheService.getProgress(audioItem.uri);
				if (seekTo >= 0)
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
			}

			startService(intent);

			// Clearing the cached title view makes the next setStatusText look it up again.
			trackTitleText = null;

			// bind to the audio service if we aren't bound yet
			if (!serviceBound)
			{
				// If not bound yet, the same play intent is used to bind, so later state
				// broadcasts have a service to read from.
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Returns the display name of a ringtone type.
	 */
	private String getRingtoneTypeName(int type)
	{
		// Maps the three RingtoneManager types to their display names; any other type throws
		// IllegalArgumentException.
		int name;

		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				name = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(name);
	}

	/**
	 * Requests the playlist manager to expand the playlist.
	 */
	private void startPlaylistExpand()
	{
		// Places an empty template playlist, with folder, source and modes, in the manager's
		// shared slot, then asks the manager to fill it from the four resource arrays and save the
		// result to the shared file. The spinner starts at once; PLAYLIST_EXPANDED or an expansion
		// error stops it.
		Intent expandIntent = new Intent(
				"com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast_1603635342_fef2647a83_PlaylistManager.class);

		// The template repeats the settings used by the resource build in onCreate, so expanded
		// and resource playlists share folder, source and episode screen.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast_1603635342_fef2647a83/podcast_playlist_29";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleModeValue();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83_Episode";
		Podcast_1603635342_fef2647a83_PlaylistManager.setLoadedPlaylist(builder.build());

		// The manager gets resource ids rather than the arrays' contents.
		expandIntent.putExtra(
				"com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1603635342_fef2647a83_track_files);
		expandIntent.putExtra(
				"com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1603635342_fef2647a83_track_titles);
		expandIntent.putExtra(
				"com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1603635342_fef2647a83_track_descriptions);
		expandIntent.putExtra(
				"com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1603635342_fef2647a83_track_types);
		expandIntent.putExtra(
				"com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
				"Podcast_1603635342_fef2647a83_playlist.json");

		// always save the new result
		expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Requests the playlist manager to save the playlist.
	 */
	private void requestPlaylistSave()
	{
		// The playlist travels through the manager's shared slot rather than the intent, so it is
		// placed there before the request starts.
		Intent saveIntent = new Intent(
				"com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast_1603635342_fef2647a83_PlaylistManager.class);

		saveIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
				"Podcast_1603635342_fef2647a83_playlist.json");

		// Null is placed too when there is no playlist yet.
		Podcast_1603635342_fef2647a83_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Starts an animation on the refresh action button, or remembers to start it
	 * once the menu item is available.
	 */
	private void startRefreshAnimation()
	{
		// Expanding the refresh item's action view shows the progress view; with no item yet the
		// request is kept in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stops an animation on the refresh action button.
	 */
	private void stopRefreshAnimation()
	{
		// The deferred request is cleared as well, so a menu created later does not start the
		// spinner.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	/**
	 * Returns the pending intent that plays the given track.
	 */
	static PendingIntent buildPendingPlay(
			Context context,
			Playlist playlist,
			int index,
			String title,
			int requestCode)
	{
		// With flags 0, an existing PendingIntent with the same request code and an equal intent
		// is returned as it is, without its extras being replaced.
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
	}

	/**
	 * Returns the intent that asks the AudioService to play the given track.
	 */
	private static Intent buildPlayIntent(
			Context context,
			Playlist playlist,
			int index,
			String title)
	{
		// Builds the PLAY intent for AudioService with track index, player type, playlist id when
		// a playlist exists, the manager's action prefix and, when non-empty, the title.
		Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context,
				AudioService.class);

		playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", index);

		playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);

		// The prefix is taken from this screen's playlist manager, for the service to use with
		// that manager.
		playIntent.putExtra(
				"com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1603635342_fef2647a83_PlaylistManager.getActionPrefix());

		if (title != null && !title.isEmpty())
			playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", title);

		// the service uses this intent to reload the playlist
		Intent playlistLoadIntent = Podcast_1603635342_fef2647a83_PlaylistManager.buildLoadIntent(
				context,
				"Podcast_1603635342_fef2647a83_playlist.json");

		// The load request is wrapped in a PendingIntent with its own request code, for the
		// service to send to reload the playlist from the shared file.
		playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));

		return playIntent;
	}

	/**
	 * Returns the "listening to" text for an item: title (album, artist, date) uri.
	 */
	private String buildListeningText(AudioItem input)
	{
		// Builds "title (album, artist, date) uri" from the parts that are non-empty and wraps it
		// in the listening_to string. For example, title "Ep 1", artist "Host", a date and no
		// album give "Ep 1 (Host, <formatted date>) <uri>"; with no title only the uri is used.
		String name = "";
		if (input != null)
		{
			String title = input.title;
			if (title != null && title.length() > 0)
			{
				String album = input.album;
				String artist = input.artist;
				String date = input.date;

				boolean isAlbum = (album != null && album.length() > 0);
				boolean isArtist = (artist != null && artist.length() > 0);
				boolean isYear = (date != null && date.length() > 0);

				// The parenthesis is added only when at least one of album, artist or date is
				// present, so a bare title is followed directly by the uri.
				if (isAlbum || isArtist || isYear)
				{
					title += " (";
					if (isAlbum)
					{
						title += album;
						title += (isArtist ? ", " + artist : "");
						title += (isYear ? ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : "");
					}
					else
					{
						title += (isArtist ? artist : "");
						title += (isYear ? (isArtist ? ", " : "") + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : "");
					}

					title += ")";
				}

				// The title is non-empty here, so a space always separates it from the uri.
				name = (title.length() > 0 ? title + " " : title) + input.uri;
			}
			else
			{
				String uri = input.uri;
				if (uri != null && uri.length() > 0)
					name = input.uri;
			}
		}

		return getString(R.string.listening_to, name);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument;
		// cancelListener handles back-press and outside taps.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettingsPermission(int ringtoneType, int index)
	{
		// remember the request so it can be resumed on activity result
		this.ringtoneType = ringtoneType;
		// The request is remembered before the dialog opens, so onActivityResult can resume it
		// when the settings screen returns.
		this.ringtoneItemIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						Podcast_1603635342_fef2647a83.this.ringtoneType = -1;
						Podcast_1603635342_fef2647a83.this.ringtoneItemIndex = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
						// The result comes back to onActivityResult under code 50, which checks
						// canWriteSettings rather than the result code.
						startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
						return;
					}
					default:
					{
						Podcast_1603635342_fef2647a83.this.ringtoneType = -1;
						Podcast_1603635342_fef2647a83.this.ringtoneItemIndex = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				Podcast_1603635342_fef2647a83.this.ringtoneType = -1;
				Podcast_1603635342_fef2647a83.this.ringtoneItemIndex = -1;
			}
		});
	}

	private void setRingtoneOrRequest(int ringtoneType, int index)
	{
		// Stored first so the permission callbacks can find the request; the direct path at the
		// end clears it again.
		this.ringtoneType = ringtoneType;
		this.ringtoneItemIndex = index;

		// Without storage permission the request is either explained first or asked for directly,
		// with ringtoneType as the request code so onRequestPermissionsResult can tell which kind
		// to set.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								Podcast_1603635342_fef2647a83.this.ringtoneType = -1;
								Podcast_1603635342_fef2647a83.this.ringtoneItemIndex = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is read from the field at tap time, which holds
								// the kind stored when this method started.
								ActivityCompat.requestPermissions(Podcast_1603635342_fef2647a83.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Podcast_1603635342_fef2647a83.this.ringtoneType);
								return;
							}
							default:
							{
								Podcast_1603635342_fef2647a83.this.ringtoneType = -1;
								Podcast_1603635342_fef2647a83.this.ringtoneItemIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Podcast_1603635342_fef2647a83.this.ringtoneType = -1;
						Podcast_1603635342_fef2647a83.this.ringtoneItemIndex = -1;
					}
				});
				return;
			}

			// just ask for permission
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			return;
		}

		// With permission already held the item is set at once; a ringtoneType outside the three
		// codes does nothing.
		switch (ringtoneType)
		{
			case PERMISSION_REQUEST_CODE_RINGTONE:
			{
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PERMISSION_REQUEST_CODE_NOTIFICATION:
			{
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PERMISSION_REQUEST_CODE_ALARM:
			{
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}

		// Cleared after a direct set, so the next request starts from nothing pending.
		this.ringtoneType = -1;
		this.ringtoneItemIndex = -1;
	}

	private boolean isPlaylistPlaying()
	{
		// True only when the service holds a playlist that isSamePlaylist reports as this
		// activity's.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Below API level 23 (M) there is no runtime write-settings check, so writing counts as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Returns true if the device has telephony (or it can't be determined).
	 */
	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony, so ringtone setting is then not
		// blocked.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; read-only or removed storage makes setAsRingtone refuse.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
