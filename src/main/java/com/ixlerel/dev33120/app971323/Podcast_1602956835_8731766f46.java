/*
 * Shows a podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService, with downloads tracked by a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays at once, or asks the PlaylistManager service to load a saved JSON
 * playlist. In the second case the result comes back as a local broadcast, and
 * PlaylistManagerReceiver installs it, syncs it with the audio service and refreshes the list.
 * onStart binds both services and registers four local receivers, and onStop undoes each of these,
 * so the two methods must stay paired. Track info, ringtone permissions and sharing are driven
 * from context-menu groups, and their in-progress state lives in fields that are carried across
 * rotation through the saved instance state.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity for one podcast playlist. It is its own click listener for the player buttons, and its
 * own row-click and context-menu listener for the PlaylistAdapter rows.
 */
public class Podcast_1602956835_8731766f46 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means not read yet; onCreate fills it from AppUtils.
	 */
	int themeColor = -1;

	// track info - must be fields so they can survive rotation
	int trackInfoScrollY;
	/**
	 * The trackInfo fields hold what dialog 2 displays. They are filled by showTrackInfo or by the
	 * onTrackInfo callback, read by onPrepareDialog, and written to and read from the saved
	 * instance state under matching keys. A null or empty value hides that section's heading,
	 * divider and text.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	/**
	 * Multi-line stream status text (online state, listeners, bitrate) for live streams; empty for
	 * ordinary files.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and cleared when a result
	 * arrives or the progress dialog is cancelled. When it is non-null in the saved state,
	 * onCreate sets wasGettingInfo.
	 */
	AudioItem pendingAudioItem;
	/**
	 * True while dialog 2 is meant to be visible. The dialog's OK button and cancel both clear it,
	 * and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;

	// task retrieving a track's metadata
	TrackInfoTask pendingTask;

	// source compared against in hasNewHtml
	volatile String lastBadHtml;

	/**
	 * Result of Playlist.isExpandable on the resource arrays. It picks the loading path in
	 * onCreate and decides whether onStop saves the playlist and whether onRestart notifies
	 * AdManager.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification. It is consumed by whichever of
	 * refreshList or onServiceConnected first sees both a playlist and a bound service.
	 */
	private boolean autoPlayPending;
	private boolean configRetained; // set when the configuration is retained, cleared in onPause

	/**
	 * Ringtone request in progress: 1 ringtone, 2 notification sound, 3 alarm, -1 none. It has to
	 * outlive the rationale dialog, the system write-settings screen and the permission callback,
	 * so it is a field and not a parameter.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the track to set as a sound, or -1. It is always set and cleared together
	 * with pendingRequestCode.
	 */
	private int pendingItemId = -1;

	/**
	 * Gates the download entries (groups 11 and 12) in the track context menu.
	 */
	private static boolean cachingEnabled = true;

	/**
	 * Playlist shown in the list and shared with the adapter and the audio service.
	 * onServiceConnected replaces it with the service's instance when both describe the same
	 * playlist, and PlaylistManagerReceiver replaces it when a load or expansion finishes.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set in onServiceConnected from the binder. onStop only unbinds and leaves the reference in
	 * place; onDestroy clears it.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects and cleared in onStop after unbinding. CacheSyncTask
	 * copies it into a local before using it.
	 */
	private AudioCacheService audioCache;
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	/**
	 * Inflated in onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * These views are looked up lazily on first use. onStop clears trackTitleView and seekBar so
	 * they are found again in the next layout.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * A single Toast is reused, so repeated shuffle or repeat taps replace the message on screen
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Last status or error text, kept so onCreate can put it back in the title view after
	 * rotation.
	 */
	private String statusText;
	private int pendingSeekPosition = -536870913;
	private int lastSeekPosition = -536870913;
	private int toolbarColor;
	/**
	 * "Bound" means the connection callback has arrived. "Started" means a bind has been requested
	 * and not yet undone. onStart checks both so that it does not issue a second bind while the
	 * first is still pending, and onStop resets both on unbind.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	/**
	 * Feature switches for context-menu groups 1 to 4: ringtone, notification sound, alarm and
	 * share.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * needRefresh keeps the refresh menu item in the menu. progressWhenReady records a spinner
	 * request made before that item existed, so onCreateOptionsMenu can start the spinner later.
	 * Both are saved across rotation.
	 */
	private boolean needRefresh;
	private boolean progressWhenReady;
	/**
	 * Captured in onCreateOptionsMenu so that showRefreshAction and hideRefreshAction can expand
	 * and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// toggles the current time indicator's visibility
	private boolean blinkVisible = false;
	/**
	 * Each run shows or hides the current-time view according to blinkVisible and then flips the
	 * flag, so consecutive runs alternate between visible and invisible. Nothing happens before
	 * the view has been looked up.
	 */
	private Blinker blinkTask = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created on the thread that constructs the activity, which is the main thread. Results from
	 * the info tasks are posted through it, so dialog and field updates run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Index from the "AutoPlayTrack" intent extra, or -1 for none. It takes precedence over
	 * autoPlayPending, and after one attempt it is reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. When it connects, the activity's playlist and the service's
	 * playlist are reconciled and any pending autoplay is carried out.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder; any other binder type throws ClassCastException
			// here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			hasPlayerControls();
			if (playlist != null && audioService != null)
			{
				// adopt the service's playlist when it is the same one, otherwise hand ours over
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three outcomes. A non-empty service playlist that is the same playlist is
				// adopted. A non-empty service playlist that is a different one is left alone on
				// both sides. An empty or missing service playlist receives ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's instance means the current index and playback
						// state shown in the list come from the live player and not from the copy
						// loaded here.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(isCacheAware());
						isCacheAware();
						// The adapter may not exist yet if the playlist load is still running, and
						// then there is nothing to update.
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isCacheAware());
				}
				isCacheAware();
				// Now that the service is known, the background sync can mark the service's
				// current item as playing, streaming or paused in the cache.
				startCacheSync();
				// Autoplay runs once. The index is reset and the pending flag cleared so that a
				// later rebind, after onStop and onStart, does not start playback again. As in
				// refreshList, autoplay never interrupts playback.
				boolean shouldPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// Example: an intent with AutoPlayTrack=3 plays index 3. A plain fresh launch has
				// autoPlayTrack -1 and autoPlayPending true, so it plays index 0. In both cases
				// this happens only when shouldPlay is true.
				if (autoPlayTrack >= 0)
				{
					if (shouldPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (shouldPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu so that onPrepareOptionsMenu can show or hide "go to current
			// track" for the newly bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. The audioService reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. It selects the cache files, attaches the cache to the
	 * adapter and starts a status sync.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			// Selects the shared cache file and preloads this playlist's own cache file. When the
			// cache service broadcasts LOADED for either name, a further sync is started.
			audioCache.setActiveFile("audio_cache.dat");
			audioCache.preloadFile("Podcast_1602956835_8731766f46_cache.dat");
			isCacheAware();
			// The service is marked active only when it already holds this activity's playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}
			// Gives the adapter the cache so rows can show download and progress state.
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(audioCache);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			// Nothing cached from the cache service is kept once the connection is lost.
			cacheSnapshot = null;
			isCacheAware();
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null)
			{
				// The adapter drops its cache reference and stops asking a disconnected service
				// for row state.
				adapter.setCache(null);
			}
		}
	};

	// keeps the seek bar and the current time in step with the service while playing
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reposts itself after 1000 ms only while the service reports playing, so the loop
			// stops by itself on pause or stop. A position of -1 is passed to the seek bar as it
			// is, and the time text shows "0:00".
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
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
					if (audioService.isPlaying())
					{
						// Posting on the seek bar queues the next run on the UI thread.
						seekBar.postDelayed(Podcast_1602956835_8731766f46.this.seekBarUpdater, 1000L);
					}
					return;
				}
				hasPlayerControls();
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		// Layout inflated by the base class's setup. It must contain the recycler, the
		// track_title, time_current and seekbar views, and the contentAdLayout view used below.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Activity type reported to analytics; analyticsEventName derives "podcast_event" from the
		// same word.
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1602956835_8731766f46_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of parent screens, read from a resource array, for the base class's up
		// navigation.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static checker whether a parent screen is reachable, passing "material"
		// as its key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the list, restores rotation state, decides whether to autoplay, and starts the
		// playlist load. A playlist built from resources is ready at once; a managed one arrives
		// later by broadcast, once onStart has registered the receiver.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1602956835_8731766f46_activity_title);

		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Adapter updates do not change the RecyclerView's own size, so data changes do not
		// trigger a relayout of the list.
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		// The field starts at -1, so a new instance reads the category id here.
		if (themeColor == -1)
		{
			themeColor = AppUtils.getCategoryId(this);
		}

		// check if track info needs to be shown after rotation or something
		boolean wasGettingInfo = false;

		// read fields used to survive rotation
		if (savedInstanceState != null)
		{
			// These keys must match those written in onSaveInstanceState character for character,
			// or the restored value is null, false or 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null item means an info fetch was running when the previous instance went
			// away. wasGettingInfo then sets the playlist max age to 0 below.
			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null)
			{
				wasGettingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// setStatusText both stores the text and writes it into the title view.
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		final Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: after rotation savedInstanceState is non-null, and a launch from the
		// notification sets fromNotification, so neither case autoplays. Only a plain new launch
		// sets the flag.
		autoPlayPending = !(savedInstanceState != null || fromNotification);

		// If the manager is already loading or expanding, no second request is sent; the pending
		// result reaches PlaylistManagerReceiver once onStart registers it. A fresh instance still
		// works out expandability, while a restored instance keeps its saved flags.
		if (Podcast_1602956835_8731766f46_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1602956835_8731766f46_track_types, R.array.Podcast_1602956835_8731766f46_track_files);
				needRefresh = playlistExpandable;
			}
			// showRefreshAction only records progressWhenReady if the menu does not exist yet;
			// onCreateOptionsMenu then starts the spinner.
			if (Podcast_1602956835_8731766f46_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			// Asset folder that holds this playlist's audio files. expandPlaylist builds with the
			// same folder.
			final String listUri = "Podcast_1602956835_8731766f46/podcast_playlist_0";
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1602956835_8731766f46_track_types, R.array.Podcast_1602956835_8731766f46_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				// a saved playlist older than a day is reloaded unless track info is being restored
				long maxAgeMillis = ((!showingTrackInfo && !wasGettingInfo) ? 86400000L : 0L);

				// load existing Playlist if possible
				Intent pmi = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.action.LOAD", null, this, Podcast_1602956835_8731766f46_PlaylistManager.class);
				pmi.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602956835_8731766f46_playlist.json");
				pmi.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
				// makes the receiver call expandPlaylist.
				startService(pmi);
			}
			else
			{
				// simply use playlist given in resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = listUri;
				// Files, titles, descriptions and types come from four parallel resource arrays,
				// matched item by item at the same index.
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Podcast_1602956835_8731766f46_track_files,
						R.array.Podcast_1602956835_8731766f46_track_titles,
						R.array.Podcast_1602956835_8731766f46_track_descriptions,
						R.array.Podcast_1602956835_8731766f46_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				// On a new instance both playlist and audioService are still null here, so this
				// resolves to SEQUENTIAL.
				resourceBuilder.shuffleMode = resolvePlayOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46_Episode";
				playlist = resourceBuilder.build();

				// show playlist
				refreshList();
			}
		}

		// This will cause hardware volume keys to modify audio volume when the activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// wire up the ads
		findViewById(R.id.contentAdLayout);
		// Requests the content ad that sits in the contentAdLayout area of the layout.
		AdManager.loadContentAd();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// The display rotation is read only when a display is available; otherwise the field
			// stays -1.
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Used by download-and-play, so the cache service can start playback of the track once the
	 * download is done. Callers pass a fresh code from RequestCodes.next(). PendingIntents that
	 * match in action, component and request code count as the same one, so separate codes keep
	 * different track indexes from sharing a PendingIntent.
	 */
	static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackIndex, String notificationText, int requestCode)
	{
		Intent intent = Podcast_1602956835_8731766f46.buildPlayIntent(context, playlist, trackIndex, notificationText);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
		return pendingIntent;
	}

	private static String analyticsEventName()
	{
		// The result is "podcast_event".
		String name = "Podcast";
		return name.toLowerCase() + "_event";
	}

	/**
	 * The PLAY intent carries the track index, player type 2, the playlist id and the manager
	 * prefix. It also nests a PendingIntent for the manager's LOAD action, so the service can load
	 * the playlist from file if it is not in memory. A null or empty title is left out.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String notificationText)
	{
		Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1602956835_8731766f46_PlaylistManager.prefix());
		if (notificationText != null && !notificationText.isEmpty())
		{
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", notificationText);
		}

		// make sure the Intent has access to the playlist
		Intent loadIntent = Podcast_1602956835_8731766f46_PlaylistManager.buildLoadIntent(context, "Podcast_1602956835_8731766f46_playlist.json");

		// The nested load PendingIntent gets its own request code so it does not match another one
		// built earlier.
		int requestCode = RequestCodes.next();
		intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, requestCode, loadIntent, 0));

		return intent;
	}

	/**
	 * Builds the share text for one item: title, an optional parenthesised artist/album/date part,
	 * then the URI, all wrapped in the listening_to string. Example: title "Ep 1", album "Studio
	 * A", no artist and no date gives "Ep 1 (Studio A) " followed by the URI. With no title, the
	 * URI alone is wrapped.
	 */
	private String describeItem(AudioItem item)
	{
		// describe the selected item
		String description = "";
		if (item != null)
		{
			description = (item.title != null ? item.title : "");
			if (description.length() > 0)
			{
				// track name, recording venue and date if any
				String title = item.title;
				String location = item.artist;
				String venue = item.album;
				String date = item.date;

				// Artist, album and date each count only when non-null and non-empty. The three
				// flags pick which of them go inside the parentheses and which separators are
				// needed.
				boolean existingLocation = location != null && location.length() > 0;
				boolean existingVenue = venue != null && venue.length() > 0;
				boolean existingDate = date != null && date.length() > 0;

				if (existingLocation || existingVenue || existingDate)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(title);
					sb.append(" (");
					if (existingLocation)
					{
						sb.append(location);
						if (existingVenue)
						{
							sb.append(", ");
							sb.append(venue);
						}
						if (existingDate)
						{
							// The date string is parsed by DateParser and formatted as an
							// abbreviated date for the current locale.
							Date d = DateParser.parse(date);
							sb.append(", ");
							sb.append(DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					else
					{
						if (existingVenue)
						{
							sb.append(venue);
							if (existingDate)
							{
								Date d = DateParser.parse(date);
								sb.append(", ");
								sb.append(DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
							}
						}
						else if (existingDate)
						{
							Date d = DateParser.parse(date);
							sb.append(DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					sb.append(")");
					title = sb.toString();
				}

				// A space separates the title part from the URI only when the title part is
				// non-empty.
				description = title + (title.length() > 0 ? " " : "") + item.uri;
			}
			else
			{
				// Without a title the URI is used alone, or an empty string when there is no URI
				// either.
				description = (item.uri != null && item.uri.length() > 0 ? item.uri : "");
			}
		}

		description = getString(R.string.listening_to, description);

		return description;
	}

	private void requestRingtoneWriteAccess(int requestCode, int itemId)
	{
		// Permission already granted means the sound is set at once. If a rationale is due, the
		// dialog runs first and OK asks the system using pendingRequestCode as the request code;
		// otherwise the system is asked directly. The answer arrives in
		// onRequestPermissionsResult, which reads pendingItemId.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast_1602956835_8731766f46.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining the rationale clears the pending request, so a
									// later callback finds nothing to act on.
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. Any
			// other code does nothing.
			switch (requestCode)
			{
			case 1:
				setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared here because no permission callback follows when permission was already
			// granted.
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// clear pending task state
		pendingTask = null;
		pendingAudioItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String status = "";
					removeDialog(3);
					// Compared by reference with StreamMetadata.empty(), which is what
					// onPrepareDialog passes when it skips the fetch. Either that or null gives a
					// plain title and empty status text.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String eol = System.getProperty("line.separator");
						// With a song title the dialog title becomes the item title, two line
						// separators and the song title; without one it is the item title only.
						trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title);
						// Five lines, joined by the system line separator: online or offline,
						// current and unique listeners, peak, maximum, and bitrate.
						status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			if (toastText != null && toastText.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Applies the play order to the service and the playlist, as setRepeatMode does with the
	 * repeat mode. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// Unlike setRepeatMode, nothing is written to SharedPreferences here.
		if (audioService != null)
		{
			audioService.setShuffleMode(shuffleMode);
		}
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(toastText);
			toast.show();
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
	{
		// Both buttons share one click listener, which tells them apart by the which argument.
		// Back or an outside tap goes to onCancel instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	// fixed values; several call sites ignore the result
	private static boolean hasPlayerControls()
	{
		return false;
	}

	private boolean isCachedFileAvailable(AudioCacheService audioCache, String fileName)
	{
		// Returns false for a null cache or a null or empty name. Otherwise it checks the disk,
		// which is why CacheSyncTask calls it off the UI thread.
		return audioCache != null && fileName != null && fileName.length() > 0
				&& new File(audioCache.getFilePath(fileName)).exists();
	}

	/**
	 * A null source gives false, so the live-stream branch of onPrepareDialog then shows the info
	 * without fetching stream metadata.
	 */
	private boolean hasNewHtml(String sourceUrl)
	{
		// true when the source differs from the last one remembered
		return sourceUrl != null && !sourceUrl.equals(lastBadHtml);
	}

	private static String formatTime(int position)
	{
		// Formats a playback position for the current-time view through TimeFormatter.
		return TimeFormatter.formatMillis(position);
	}

	private void requestSettingsWriteAccess(int requestCode, int itemId)
	{
		// OK sends the user to the system write-settings screen for this package with request code
		// 50. onActivityResult then continues with requestRingtoneWriteAccess if the permission
		// was granted.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	// sync the loaded playlist's important parts with the audio service's active version
	private void syncWithService(Playlist newPlaylist)
	{
		// When the service holds a different instance of another playlist, nothing is changed.
		// When it holds the same playlist, the service's current track is carried into the new
		// one. In both remaining cases the new playlist takes the service's playback state and
		// replaces the service's playlist. If the service holds no playlist, the new one is handed
		// over as it is.
		if (audioService != null && newPlaylist != null)
		{
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null)
			{
				Playlist.prepare();
				// When the service already holds exactly the activity's playlist, the index search
				// below is skipped and only the state is copied.
				if (!existingPlaylist.equals(playlist))
				{
					if (!existingPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// keep the service's current track selected in the new playlist
					int selectedTrack = existingPlaylist.getCurrentIndex();
					// The stored index is used only if it still points at the item the service is
					// playing. Example: the index is 2 but the service plays item Y, found at
					// index 5 in the new list, so 5 is selected.
					if (selectedTrack == -1 || !AudioItem.areSame(existingPlaylist.getItem(selectedTrack), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							selectedTrack = newPlaylist.indexOf(currentTrack);
							if (selectedTrack == -1)
							{
								// If no identical item is found, a match on URI alone is used.
								selectedTrack = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							selectedTrack = -1;
						}
					}
					// An invalid index such as -1 leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(selectedTrack))
					{
						newPlaylist.setCurrentIndex(selectedTrack);
					}
				}
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void setStatusText(String statusText)
	{
		// save text for onPause/onResume
		this.statusText = statusText;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}

	private static boolean showsNowPlayingText()
	{
		return false;
	}

	private void playTrack(int trackIndex)
	{
		// track to play always becomes active playlist's current track
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// play the selected track
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null)
		{
			// The playlist is handed over first so that TRACK_INDEX refers to this list in the
			// service.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);

			// resume from the seek position stored in the cache for this item, if any
			if (audioCache != null)
			{
				// Example: a stored progress of 90000 is sent as SEEK_TO unchanged. A negative
				// value adds no extra and playback starts from the beginning.
				int seekTo = audioCache.getProgress(item.uri);
				if (seekTo >= 0)
				{
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
				}
			}
			// Starting the service before binding keeps it running after onStop unbinds.
			startService(intent);

			// force trackTitleView to be looked up again
			trackTitleView = null;

			// if not wired up do so now
			if (!audioServiceBound)
			{
				// Setting audioServiceStarted first stops onStart from sending a second bind
				// before this one connects.
				audioServiceStarted = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setRingtone(int itemId, int ringtoneType)
	{
		// Checks in order: external storage is mounted, a playlist exists, the index is valid, the
		// item is not a live stream, and telephony is present when a ringtone is requested. Each
		// failure shows its own toast. Success starts SetRingtoneService with the item, the folder
		// and the type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(itemId))
				{
					item = playlist.getItem(itemId);
				}
				if (item != null)
				{
					// live streams can't be ringtones!
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Devices without telephony can still set notification and alarm sounds; only
					// TYPE_RINGTONE is refused on them.
					if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						// start service to change ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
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
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isCacheAware()
	{
		return true;
	}

	private static Playlist.RepeatMode defaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	private String ringtoneTypeName(int ringtoneType)
	{
		String className;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_NOTIFICATION:
			className = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			className = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			className = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
		}
		return className;
	}

	private static boolean isAutoExpand()
	{
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Id 2 is the track info dialog and id 3 the indeterminate "getting track info" progress.
		// Both are filled in onPrepareDialog, which the managed-dialog mechanism calls before each
		// showDialog.
		Dialog dialog;
		switch (id)
		{
		case 2:
			// The view is inflated without a parent because the AlertDialog supplies its
			// container.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// Cancelling the progress stops the running fetch. removeDialog discards the
					// dialog, so the next showDialog(3) builds and prepares it again from the
					// start.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingAudioItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// inflate the menu; this adds items to the action bar if it is present
		MenuInflater inflater = getMenuInflater();
		// The share item is shown as an action with an icon, or removed from the menu. The refresh
		// item is kept only while needRefresh is set, and a deferred spinner request is honoured
		// at this point.
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			// The refresh item is kept in a field so the spinner can be started and stopped later;
			// a spinner requested earlier is started now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu to the base class's three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not handled below fall through to the base class.
		boolean handled = false;

		// handle item selection
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
		{
			// Opens the episode screen for the service's current track only when the service holds
			// this playlist and a current index exists; otherwise a toast is shown. The playlist
			// reaches the episode screen through the manager's static setLoadedPlaylist.
			boolean episodeShown = false;
			if (playlist != null && audioService != null)
			{
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isThisPlaylist && currentIndex != -1)
				{
					Intent i = new Intent(this, Podcast_1602956835_8731766f46_Episode.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("TRACK_INDEX", currentIndex);
					Podcast_1602956835_8731766f46_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(i);
					episodeShown = true;
				}
			}
			if (!episodeShown)
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, so that refreshList's restoreListPosition
			// returns the list to it once the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// Repeat items need a playlist. Without one they stay unhandled and go to the base
			// class.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
		{
			// Share text, in order of preference: the service's now-playing text (unless it equals
			// no_track) plus the current item's URI; otherwise the selected item's description;
			// otherwise the app's name in the listening_to string.
			String description = "";
			if (audioService != null && audioService.isActive())
			{
				// show what is playing
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					description = getString(R.string.listening_to, nowPlaying);
				}

				// show the web address of what is playing
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null)
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += playingItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				description = describeItem(playlist.getCurrentItem());
			}
			if (description.length() == 0)
			{
				description = getString(R.string.listening_to, AppUtils.getAppName(Podcast_1602956835_8731766f46.this, themeColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(sendIntent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			// Menu choices set the order directly and show no toast; the shuffle indicator button
			// toggles it with a toast.
			Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(newOrder, null);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(newOrder, null);
			handled = true;
			break;
		}
		case R.id.stop:
			// The stop request goes to the service as an intent; without a bound service the item
			// is still reported as handled.
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void expandPlaylist()
	{
		Intent i = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1602956835_8731766f46_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast_1602956835_8731766f46/podcast_playlist_0";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = resolvePlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46_Episode";
		Podcast_1602956835_8731766f46_PlaylistManager.setLoadedPlaylist(builder.build());
		i.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1602956835_8731766f46_track_files);
		i.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1602956835_8731766f46_track_titles);
		i.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1602956835_8731766f46_track_descriptions);
		i.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1602956835_8731766f46_track_types);
		i.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602956835_8731766f46_playlist.json");
		i.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshAction();
	}

	private void refreshList()
	{
		// Creates the adapter the first time and afterwards only swaps in the current playlist and
		// cache. It then restores the scroll position and carries out any pending autoplay once a
		// service is bound.
		if (trackList == null)
		{
			return;
		}
		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					audioCache,
					R.layout.podcast_list_row_podcast_1602956835_8731766f46));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				// A null cache is not passed on here, so the adapter keeps its previous cache
				// reference.
				if (audioCache != null)
				{
					adapter.setCache(audioCache);
				}
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Autoplay does not interrupt the service: it starts only when the service is
				// stopped, or paused on a different playlist.
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean shouldPlay =
						(audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist));
				if (shouldPlay)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean shouldPlay =
						(audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist));
				if (shouldPlay)
				{
					playTrack(0);
				}
			}
			// Cleared whenever both the playlist and the service exist, even when the
			// autoPlayTrack branch ran or shouldPlay was false.
			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode resolvePlayOrder()
	{
		// the playlist's own order first, then the service's
		Playlist.ShuffleMode playOrder = null;
		if (playOrder == null)
		{
			if (playlist != null)
			{
				playOrder = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playOrder = audioService.getShuffleMode();
			}
			else
			{
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	private void setCurrentTimeText(String text)
	{
		// Looks up the time view on first use; nothing is shown when the layout lacks
		// time_current.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void startCacheSync()
	{
		// An AsyncTask executes only once, so each sync needs a new instance. onStop cancels the
		// instance held in this field.
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.execute();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// "Go to current track" is visible only when the service holds this playlist and that
		// playlist has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			// show goto current track if there is one
			Playlist current = playlist;
			boolean showGoto = false;
			if (current != null && audioService != null)
			{
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				showGoto = (isThisPlaylist && currentIndex != -1);
			}
			item.setVisible(showGoto);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Fills the managed dialogs before they are shown. Id 3 also starts the info fetch, so
		// each showDialog(3) begins a new request for pendingAudioItem.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case 2:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null)
				{
					// A null or empty title shows the track_has_no_title string.
					view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each of the five sections follows the same rule: non-empty text makes heading,
				// divider and text visible, while empty text hides all three with GONE so they
				// take no space.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout; a ScrollView that has
							// not been measured cannot move to the saved trackInfoScrollY.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Three fetch paths. A live stream with a new source runs StreamInfoTask on its URI,
			// and one without calls showTrackInfo with empty metadata. An asset runs AssetInfoTask
			// on an opened descriptor, and anything else runs UrlInfoTask. Each path keeps its
			// task in pendingTask so it can be cancelled. With no item the progress dialog is
			// simply dismissed.
			final AudioItem item = pendingAudioItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						pendingAudioItem = item;
						StreamInfoTask loader = new StreamInfoTask(
								new InfoCallback()
								{
									@Override
									public void onMetadata(StreamMetadata metadata)
									{
										showTrackInfo(item, metadata);
									}
								});
						pendingTask = loader;
						loader.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					pendingAudioItem = item;
					InfoCallback listener =
							new InfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// A null info is treated as missing artist, album and year, so the
							// dialog falls back to the item's own description.
							String artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
							// clear pending task state
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(3);

							// Example: album "Live Set" and description "Notes" give "Live Set"
							// followed by two newlines and "Notes". A year is added as " (year)"
							// after the album, and with neither album nor year the description
							// stands alone.
							String revisedDescription = "";
							if (album != null && album.length() > 0)
							{
								revisedDescription += album;
							}
							if (year != null && year.length() > 0)
							{
								if (revisedDescription.length() > 0)
								{
									revisedDescription += " ";
								}
								revisedDescription += "(" + year + ")";
							}
							if (revisedDescription.length() > 0)
							{
								revisedDescription += "\n\n";
							}
							if (item.description != null && item.description.length() > 0)
							{
								revisedDescription += item.description;
							}
							trackInfoArtist = (artist == null ? "" : artist);
							trackInfoAlbum = (album == null ? "" : album);
							trackInfoYear = (year == null ? "" : year);
							trackInfoDescription = revisedDescription;
							trackInfoShoutcast = "";
							trackInfoTitle = item.title;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							hasNewHtml(item.uri);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						pendingTask = assetTask;
						try
						{
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is the playlist folder plus "/" plus the item URI, or
							// the URI alone when the folder is null or empty.
							String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
							// openFd throws IOException when the asset can't be opened as a
							// descriptor, and the catch below then shows the item's own title and
							// description.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// clear pending task state
							pendingTask = null;
							pendingAudioItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										trackInfoShoutcast = "";
										trackInfoTitle = item.title;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
										hasNewHtml(item.uri);
									}
								});
							}
						}
					}
					else
					{
						UrlInfoTask urlTask = new UrlInfoTask(listener);
						pendingTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// The dialog is removed in a posted runnable, so it does not happen while the
				// dialog is still being prepared.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	private void showRefreshAction()
	{
		// Expands the refresh item's action view. If the menu is not built yet, the request is
		// recorded so onCreateOptionsMenu can repeat it.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		// progressWhenReady is cleared even when there is no menu item, so a stale request is not
		// replayed later.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void savePlaylist()
	{
		// The playlist is handed to the manager through its static holder, and SAVE writes it to
		// the JSON file; the manager confirms with PLAYLIST_SAVED.
		Intent i = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.action.SAVE", null, this, Podcast_1602956835_8731766f46_PlaylistManager.class);
		i.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602956835_8731766f46_playlist.json");
		Podcast_1602956835_8731766f46_PlaylistManager.setLoadedPlaylist(playlist);
		startService(i);
	}

	/**
	 * Runs in the background and brings each playlist item's cache record into line with the files
	 * on storage and with the service's playback. It returns whether any record changed, and
	 * onPostExecute redraws the list only in that case. The loop checks isCancelled between items,
	 * so onStop's cancel stops it part way.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... names)
		{
			Playlist current = playlist;
			// local copy so that onStop clearing the field cannot affect this run
			final AudioCacheService audioCache = Podcast_1602956835_8731766f46.this.audioCache;
			boolean changed = false;
			if (current != null && audioCache != null)
			{
				// Storage availability and the download permission are read once per run, not once
				// per item.
				boolean hasExternalStorage = StorageUtils.isAvailable();
				boolean autodownload = StorageUtils.isDownloadAllowed();
				int size;
				if (audioService != null)
				{
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, items are compared with
					// AudioItem.empty() instead of the service's item.
					AudioItem playingItem = (isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem mp3 = playlist.getItem(i);
						if (mp3 != null)
						{
							String uri = mp3.uri;
							boolean playingThis = mp3.isSameAs(playingItem);
							if (audioCache.isInCache(uri))
							{
								// make the cache status match the files actually present
								CacheItem item = audioCache.getCacheItem(uri);
								// The record says downloaded but the file is gone, so the flag is
								// cleared. The status is DOWNLOADED but the flag is false, so the
								// flag is set if the file exists; otherwise the status is reset to
								// NONE.
								if (item.downloaded)
								{
									boolean existing = (hasExternalStorage && isCachedFileAvailable(audioCache, item.fileName));
									if (!existing)
									{
										audioCache.setFlag(uri, false);
										changed = true;
									}
								}
								else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean existing = (hasExternalStorage && isCachedFileAvailable(audioCache, item.fileName));
									if (existing)
									{
										audioCache.setFlag(uri, true);
									}
									else
									{
										audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = item.status;
								// Queued items are downloaded only when auto-download is allowed,
								// and only when they are remote and not live streams.
								if (autodownload && status == CacheItem.CacheStatus.QUEUED)
								{
									boolean canCache =
											(mp3.isRemote() && !mp3.type.isLiveStream());
									if (canCache)
									{
										audioCache.download(mp3.uri, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) &&
										(!isThisPlaylist || !playingThis))
								{
									audioCache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The service's current item takes STREAMING, PLAYING or PAUSED from
							// the live player, so the row matches what is actually heard.
							if (isThisPlaylist && playingThis)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCache.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										audioCache.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// without the service only the stored files are checked
					size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem mp3 = playlist.getItem(i);
						if (mp3 != null)
						{
							String uri = mp3.uri;
							if (audioCache.isInCache(uri))
							{
								CacheItem item = audioCache.getCacheItem(uri);
								if (item.downloaded)
								{
									// if storage is available and the file is there...
									boolean existing = (hasExternalStorage && isCachedFileAvailable(audioCache, item.fileName));
									if (!existing)
									{
										audioCache.setFlag(uri, false);
										changed = true;
									}
								}
								else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean existing = (hasExternalStorage && isCachedFileAvailable(audioCache, item.fileName));
									if (existing)
									{
										audioCache.setFlag(uri, true);
									}
									else
									{
										audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService cache = audioCache;
			}
			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			if (!isCancelled() && changed && trackList != null)
			{
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// returning from the write settings screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemId != -1)
				{
					requestRingtoneWriteAccess(pendingRequestCode, pendingItemId);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean canWriteSettings()
	{
		// Before Android M this permission needs no runtime check, so the result is true.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	@Override
	public void onDestroy()
	{
		// Stops any info fetch that is still running before the activity goes away.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		// The player buttons. Play hands the playlist to the service and plays its current index,
		// or 0 without a playlist. Previous and next go to the service when it holds this
		// playlist; otherwise they only move the local selection and redraw the list.
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// SEQUENTIAL switches to SHUFFLE; any other order switches to SEQUENTIAL. Each tap
				// shows a toast.
				if (resolvePlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SHUFFLE;
					int messageId = R.string.audio_shuffle_is_on;
					setShuffleMode(newOrder, getString(messageId));
				}
				else
				{
					Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SEQUENTIAL;
					int messageId = R.string.audio_shuffle_is_off;
					setShuffleMode(newOrder, getString(messageId));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the current mode
				// counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys are mirrored in onCreate. The scroll offset is read from the live dialog, so
		// the restored dialog opens at the same position.
		super.onSaveInstanceState(outState);
		if (pendingAudioItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types set by requestRingtoneWriteAccess. An empty
		// grantResults array, as for a cancelled request, counts as a denial. The pending request
		// is cleared for every code, including those passed on to super.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// AdManager is told about a restart only for expandable playlists.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
		}
	}

	@Override
	public void onStart()
	{
		// Binds both services and registers the four local receivers. Each step is guarded, so a
		// repeated onStart does not bind or register twice.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !audioServiceStarted)
		{
			audioServiceStarted = true;
			// The audio service is only bound here, with the START action and player type 2.
			// playTrack starts it later, which lets it outlive unbinding.
			final Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheStarted)
		{
			audioCacheStarted = true;
			Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises the priority of the bound service.
			startService(startIntent);
			bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound)
		{
			// With the cache still bound, for example when the connection survived, the cache
			// files are selected again just as on connect.
			AudioCacheService cache = audioCache;
			if (cache != null)
			{
				audioCache.setActiveFile("audio_cache.dat");
				audioCache.preloadFile("Podcast_1602956835_8731766f46_cache.dat");
			}
		}
		if (audioCacheReceiver == null)
		{
			IntentFilter audioCacheFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position and playback state are saved each time the activity leaves the
		// foreground.
		saveListPosition();
		configRetained = false;
	}

	@Override
	public void onStop()
	{
		// Undoes onStart in order: saves the playlist unless the manager is busy, cancels the
		// sync, unbinds the audio service, detaches the cache from the adapter, asks for a cache
		// save, unbinds the cache, unregisters all four receivers, drops cached views and stops
		// the spinner.
		super.onStop();
		if (playlistExpandable)
		{
			// The playlist is not saved while the manager is already saving or expanding, because
			// its own result would follow.
			if (!Podcast_1602956835_8731766f46_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}

		// detach the cache from the adapter to avoid leaking the service
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null)
		{
			adapter.setCache(null);
		}
		// The cache is asked to persist before the reference to it is cleared below.
		AudioCacheService.requestSave(this, audioCache);
		if (audioCacheBound)
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCache = null;
		}
		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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

		// clean up references to views beyond this scope
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 from the base class means no swatch colour, so the previous toolbarColor is kept.
		if (color != -1)
		{
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the instance as retained for a configuration change; the retained object itself
		// comes from the base class.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onEpisodeClick(int trackIndex)
	{
		// Negative indexes are ignored. The playlist is passed to the episode screen through the
		// manager's static holder, and the screen opens after any interstitial ad.
		if (trackIndex < 0)
		{
			return;
		}

		Intent i = new Intent(this, Podcast_1602956835_8731766f46_Episode.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		i.putExtra("TRACK_INDEX", trackIndex);
		Podcast_1602956835_8731766f46_PlaylistManager.setLoadedPlaylist(playlist);
		AdManager.runAfterAd(this, new IntentRunnable(this, i));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int selectedItem)
	{
		// Menu group ids encode the action and item ids the track index: 11 download-and-play, 12
		// download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4
		// share. onContextItemSelected dispatches on the group id.
		if (playlist == null || !playlist.isValidIndex(selectedItem))
		{
			return;
		}

		AudioItem item = playlist.getItem(selectedItem);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCache != null)
		{
			boolean isCurrentTrack = true;
			// remote tracks that aren't downloaded yet can be downloaded or streamed
			if (item != null && item.isRemote() && !item.isLocalFile() &&
					!audioCache.hasCachedFile(item.uri))
			{
				if (cachingEnabled)
				{
					CacheItem.CacheStatus status;
					// Download is offered unless the item is queued, downloading, downloaded or
					// playing. While streaming, only the plain download is offered, not
					// download-and-play.
					boolean canDownload = (audioCache != null &&
							(status = audioCache.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING);
					if (canDownload)
					{
						if (audioCache.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
						{
							menu.add(11, selectedItem, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, selectedItem, 0, R.string.audio_context_menu_download);
					}
				}

				// allow cancellation of ongoing downloads
				if (audioCache != null && audioCache.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
				{
					menu.add(13, selectedItem, 0, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheStatus streamStatus;
				// Streaming is offered unless the item is already streaming, downloading,
				// downloaded or playing.
				boolean canStream = (audioCache != null &&
						(streamStatus = audioCache.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING &&
						streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
						streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
						streamStatus != CacheItem.CacheStatus.PLAYING);
				if (canStream)
				{
					menu.add(14, selectedItem, 0, R.string.audio_context_menu_stream);
				}

				// pause and/or stop and/or rewind if this is the service's current track
				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(selectedItem))
				{
					isCurrentTrack = false;
				}
				// isCurrentTrack being true implies a bound service, so audioService is not null
				// here.
				if (isCurrentTrack && audioService.isPlaying())
				{
					menu.add(16, selectedItem, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(17, selectedItem, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0)
					{
						menu.add(18, selectedItem, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCache.getProgress(item.uri) > 0)
				{
					menu.add(18, selectedItem, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(selectedItem))
				{
					isCurrentTrack = false;
				}
				// This branch reads the playback state stored on the playlist, which
				// syncWithService copies from the service.
				AudioService.PlaybackState status = playlist.state;

				if (!isCurrentTrack || status != AudioService.PlaybackState.Playing)
				{
					menu.add(15, selectedItem, 0, R.string.audio_context_menu_play);
				}

				if (isCurrentTrack)
				{
					if (status == AudioService.PlaybackState.Playing || status == AudioService.PlaybackState.Preparing)
					{
						menu.add(16, selectedItem, 0, R.string.audio_context_menu_pause);
					}
					if (status != AudioService.PlaybackState.Stopped)
					{
						menu.add(17, selectedItem, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getCurrentPosition() > 0)
					{
						menu.add(18, selectedItem, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCache.getProgress(item.uri) > 0)
				{
					menu.add(18, selectedItem, 0, R.string.audio_context_menu_rewind);
				}

				// offer to delete if downloaded
				if (item != null && audioCache.hasCachedFile(item.uri))
				{
					menu.add(19, selectedItem, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled)
		{
			menu.add(4, selectedItem, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// ignore context menu calls not related to the track list
		final int id = menuItem.getItemId();
		// An item id of -1 means the item did not come from a track row, so it goes to the base
		// class.
		if (id == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		// Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog starts the
		// info fetch.
		if (groupId == 6)
		{
			// show the track info dialog
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					pendingAudioItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		// Several branches only build this intent, which is sent once after the switch.
		Intent intent = null;
		boolean logEvent = false;

		switch (groupId)
		{
		case 1:
			// Setting a sound needs the system write-settings permission first. If it is granted,
			// the storage permission step follows; otherwise the user is sent to the settings
			// screen.
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtoneWriteAccess(1, id);
				}
				else
				{
					requestSettingsWriteAccess(1, id);
				}
			}
			break;
		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtoneWriteAccess(2, id);
				}
				else
				{
					requestSettingsWriteAccess(2, id);
				}
			}
			break;
		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtoneWriteAccess(3, id);
				}
				else
				{
					requestSettingsWriteAccess(3, id);
				}
			}
			break;
		case 4:
			if (shareEnabled)
			{
				// try to share the audio item
				Intent sendIntent = null;
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(id);
					if (item != null)
					{
						String description = describeItem(item);
						if (description.length() == 0)
						{
							description = getString(R.string.listening_to, AppUtils.getAppName(Podcast_1602956835_8731766f46.this, themeColor));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, description);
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
				if (sendIntent != null)
				{
					startActivity(sendIntent);
				}
			}
			break;
		case 11:
			// Only remote, non-live items can be downloaded. The pending play intent lets the
			// cache start playback when the download completes. Without a bound cache, the same
			// request is sent as a DOWNLOAD intent with the AUTOPLAY extras.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
				{
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent =
							pendingPlayIntent(this, playlist, id, audioItem.title, requestCode);
					if (pendingIntent != null)
					{
						// make sure it gets queued
						if (audioCache != null)
						{
							audioCache.download(audioItem.uri, false, true, pendingIntent);
						}
						else
						{
							intent = new Intent(
									"com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pendingIntent);
						}
						logEvent = true;
					}
					else
					{
						int errorMessageId = R.string.error_unable_to_start_audio_service;
						Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// A plain download. Without a bound cache it becomes a DOWNLOAD intent with AUTOPLAY
			// false.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
				{
					// make sure it gets queued
					if (audioCache == null)
					{
						intent = new Intent(
								"com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
					}
					else
					{
						audioCache.download(audioItem.uri, false);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && audioCache != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					audioCache.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		// Stream and play both call playTrack; the service is started with the same PLAY intent in
		// either case.
		case 15:
			playTrack(id);
			logEvent = true;
			break;
		case 16:
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
			{
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
			{
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			}
			break;
		case 18:
			// The current track is moved to position 0 in the service and its stored progress
			// reset; any other track only has its stored progress reset. The list is redrawn so
			// the progress shown on the row updates.
			if (audioService != null && playlist != null)
			{
				boolean updateList = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					// rewind the current track in the service and in the cache
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCache != null)
					{
						audioCache.setProgress(playlist.getUri(id), 0);
					}
					updateList = true;
				}
				else if (audioCache != null)
				{
					audioCache.setProgress(playlist.getUri(id), 0);
					updateList = true;
				}
				if (updateList)
				{
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Without a bound cache the deletion is sent as a DELETE intent; otherwise the cache
			// deletes the file directly.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					if (audioCache == null)
					{
						intent = new Intent(
								"com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
					}
					else
					{
						audioCache.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}

		if (intent != null)
		{
			startService(intent);
		}
		if (logEvent)
		{
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	private static boolean isExternalStorageMounted()
	{
		// True only when external storage reports MEDIA_MOUNTED, which is a read-write mount.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
		// false.
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean isPlayingThisPlaylist()
	{
		// True whenever the service holds this playlist, whether it is playing, paused or stopped.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void saveListPosition()
	{
		// Saves the index of the first fully visible row, using 0 when there is none, plus the
		// playlist's state name and current track, in this activity's private preferences.
		if (trackLayoutManager != null)
		{
			int firstIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION)
			{
				firstIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstIndex);

					// save other items needed to restore the player also
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		// Scrolls back to the saved first row, or to row 0 when nothing has been saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int firstIndex = prefs.getInt("listIndex", 0);
			if (trackLayoutManager != null)
			{
				trackLayoutManager.scrollToPosition(firstIndex);
			}
		}
	}

	/**
	 * Receives player broadcasts and ignores them unless the service holds this playlist.
	 * STATE_CHANGED redraws the rows, POSITION_CHANGED updates the seek bar and time, and ERROR
	 * shows the message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// only broadcasts about this activity's playlist are of interest
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null)
				{
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
					// The maximum is reset from the service's duration on every position update,
					// so it follows track changes.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				hasPlayerControls();
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				showsNowPlayingText();
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
				if (statusText != null)
				{
					setStatusText(statusText);
				}
			}
		}
	}

	/**
	 * Receives cache broadcasts. STATUS_CHANGE redraws the rows, DELETED shows a toast when the
	 * URI belongs to this playlist, LOADED for either cache file starts a new sync, and ERROR
	 * shows a non-empty message as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheAware();
			String action = intent.getAction();

			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						if (playlist.indexOfUri(fromUri) != -1)
						{
							Toast.makeText(
									Podcast_1602956835_8731766f46.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast_1602956835_8731766f46_cache.dat")))
				{
					startCacheSync();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(
							Podcast_1602956835_8731766f46.this,
							errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two actions broadcast by SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives PlaylistManager results. LOADED and EXPANDED install the new playlist, NOT_LOADED
	 * falls back to expanding from resources, and ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so the service's playlist is
				// compared with the playlist that was shown until now.
				boolean playOnLoad = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// A loaded playlist starts with repeat OFF but keeps the play order in effect
				// before it.
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode playOrder = resolvePlayOrder();
				Playlist newPlaylist = Podcast_1602956835_8731766f46_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					syncWithService(playlist);
					refreshList();
					// Written back at once through the manager's SAVE action.
					savePlaylist();

					if (playOnLoad)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAutoExpand();
					hasPlayerControls();
					isCacheAware();
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playOnLoad = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode playOrder = resolvePlayOrder();
				Playlist newPlaylist = Podcast_1602956835_8731766f46_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					syncWithService(playlist);
					refreshList();

					if (playOnLoad)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCacheAware();
					supportInvalidateOptionsMenu();
				}

				// The spinner is stopped even when the manager returned no playlist.
				hideRefreshAction();
			}
			else if ("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not in
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
