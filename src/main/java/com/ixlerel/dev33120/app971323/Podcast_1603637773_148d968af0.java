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

public class Podcast_1603637773_148d968af0 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{

	/**
	 * -1 marks the category as not yet looked up; onCreate fills it from AppUtils.getCategoryId,
	 * and the share fallbacks pass it to AppUtils.getAppName.
	 */
	int podcastCategoryId = -1;

	/**
	 * The three sound kinds double as storage-permission request codes and as pendingRequestCode
	 * values, so playWithPermission and onRequestPermissionsResult switch on the same numbers.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;

	/**
	 * Ids for the legacy managed dialogs: DIALOG_GETTING_TRACK_INFO shows a spinner while metadata
	 * loads, then showTrackInfoDialog swaps it for DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound action.
	 */
	private static final int REQUEST_CODE_SETTINGS_PERMISSION = 50;

	/**
	 * The pending sound action, kept as a pair where -1 in either means none. Every path that ends
	 * the request, whether granted, denied or cancelled, resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused so rapid shuffle or repeat toggles replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	private int lastSeekPosition = -536870913;
	/**
	 * audioBound is set by the connection callback; audioBindRequested stops onStart from binding
	 * a second time while a bind is still pending. onStop clears both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * On connect, the activity either hands its playlist to the service or adopts the service's
	 * instance. An empty or missing service playlist gets ours. A service holding this same
	 * playlist wins, so the current index and state are shared with the running player. A
	 * different, non-empty playlist is left untouched. Auto-play happens only once: autoPlayTrack
	 * wins over initialLoad, and both are cleared after use. As in setupAdapter, it never
	 * interrupts playback.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is this app's ServiceBinder, whose serviceRef yields the running service
			// instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					// Player type 2 is the same value every play intent built in this activity
					// carries.
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						// Adopting the service instance means the adapter must point at it too, so
						// rows reflect the service's current index and state.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Runs a sync now that the service state is known, since the per-track play
				// statuses the sync writes depend on it.
				startCacheSync();
				// Example: a stopped service gives true; paused on another playlist gives true;
				// paused on this playlist gives false, keeping the user's paused position; playing
				// anything gives false.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					initialLoad = false;
				}
				else
				{
					if (initialLoad)
					{
						if (canAutoPlay)
						{
							playTrack(0);
						}
						initialLoad = false;
					}
				}
			}

			// Lets onPrepareOptionsMenu recheck goto_current_track, whose visibility needs
			// audioService.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioBound = false;
		}
	};

	private boolean cacheBindRequested;
	private boolean cacheBound;
	/**
	 * On connect, selects the shared cache file, preloads this screen's own cache file and hands
	 * the service to the adapter; a LOADED broadcast for either file later triggers another sync
	 * and a row refresh.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast_1603637773_148d968af0_cache.dat");
			// Reactivates the audio service when it already holds this playlist, as the audio
			// connection does.
			if (audioService != null && playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setActive(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Drops the adapter's cache view so rows stop reading from a service that has gone.
			cacheBound = false;
			cacheObserver = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Gate the ringtone, notification and alarm groups in onContextItemSelected; while false those
	 * cases do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * Each receiver is created and registered in onStart only when null, then unregistered and
	 * nulled in onStop, so null means not registered.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Primary toolbar colour, kept only when the swatch reports a value other than -1.
	 */
	private int themeColor;
	/**
	 * showShareInContextMenu adds the share entry and lets its handler run; showShareInMenu pins
	 * the toolbar share action or removes it.
	 */
	private boolean showShareInContextMenu = true;
	private boolean showShareInMenu = true;

	/**
	 * Each run shows or hides the current-time label and flips timeVisible afterwards; starting
	 * from false, the first run hides the label and the second shows it.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	private boolean timeVisible = false;

	/**
	 * Polls the service position into the seek bar and time label, then reposts itself one second
	 * later only while the service is playing, so the loop ends by itself once playback stops.
	 */
	private Runnable progressTicker = new Runnable()
	{

		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPos = audioService.getCurrentPosition();
					// -1 means the service has no position; the label then reads 0:00 instead of a
					// formatted time.
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						if (timeCurrentView == null)
						{
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null)
						{
							timeCurrentView.setText(TimeFormatter.formatMillis(seekPos));
						}
					}
					else
					{
						seekBar.setProgress(seekPos);
						if (timeCurrentView == null)
						{
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null)
						{
							timeCurrentView.setText("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};

	/**
	 * Static, so it is shared by every instance; it gates the download and download-and-play
	 * context entries.
	 */
	private static boolean cacheActionsEnabled = true;
	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * The activity's playlist; the audio connection may swap in the service's instance, and
	 * PlaylistManager broadcasts replace it with a loaded or expanded one.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheObserver;
	protected RecyclerView recyclerView;
	/**
	 * True only on a fresh launch that did not come from a notification; it allows one auto-play
	 * of track 0 and is cleared after the first chance.
	 */
	private boolean initialLoad;
	/**
	 * Whether the tracks need expanding by the PlaylistManager; it decides the LOAD path in
	 * onCreate, the save in onStop and the ad hook in onRestart, and is carried in the saved
	 * state.
	 */
	private boolean playlistExpandable;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem is the live refresh menu item or null; refreshInProgress records a progress
	 * request that arrived before the item existed, and needRefreshAction decides whether the item
	 * stays in the menu.
	 */
	private MenuItem refreshItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	/**
	 * Last error text shown in the track title area; saved with the instance state and shown again
	 * in onCreate.
	 */
	private String statusText;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Track-info dialog state, written by showTrackInfoDialog, read by onPrepareDialog and carried
	 * through onSaveInstanceState and onCreate.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is parcelled into the saved state so a recreated
	 * activity knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so a write from another thread is seen by the main thread; saved and restored under
	 * LastBad7Html, and a live stream whose URI equals it gets empty metadata instead of a fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * Index from the AutoPlayTrack intent extra, -1 for none; the first place that can play
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * A null URI counts as not different, so it never starts a fetch.
	 */
	boolean isDifferentFromLastBad(String shoutcastUrl)
	{
		return (shoutcastUrl != null && !shoutcastUrl.equals(lastBadHtml));
	}

	/**
	 * Set while the framework asks for a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted from
	 * task callbacks touch dialogs and views there.
	 */
	private final Handler mainHandler = new Handler();
	private int lastPlayedPosition = -536870913;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Screen rotation read in onCreate; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * The most recent sync task; startCacheSync replaces the reference and onStop cancels the one
	 * held.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Reacts to playback broadcasts only while the bound service plays this same playlist, so a
	 * player driven from another screen does not move this seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action))
			{
				@SuppressWarnings("unused")
				String state = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");

				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);

				// A state change can alter any row's play indicator, so the whole list is rebound.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null)
				{
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (seekBar != null)
				{
					// reports exact progress
					int seekPos = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
					// audioService is non-null here because isPlayingThisPlaylist passed above;
					// the max is reset on each update so the bar's scale follows the current
					// track's duration.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(seekPos);
					if (timeCurrentView == null)
					{
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if (timeCurrentView != null)
					{
						timeCurrentView.setText(TimeFormatter.formatMillis(seekPos));
					}
				}
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action))
			{
				// Errors go to the track title area through showStatusText, which also keeps them
				// for the saved state.
				String errMsg = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
				if (errMsg != null)
				{
					showStatusText(errMsg);
				}
			}
		}
	}

	/**
	 * Cache broadcasts are not filtered by playlist, so a status change from any download rebinds
	 * the rows.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(fromUrl);
					}
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					// The toast appears only when the deleted URI is one of this playlist's
					// entries.
					if (playlist != null && playlist.indexOfUri(fromUrl) != -1)
					{
						Toast.makeText(Podcast_1603637773_148d968af0.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
				if (fileName != null)
				{
					// Only the two cache files this screen selects or preloads trigger a resync
					// and a rebind.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1603637773_148d968af0_cache.dat"))
					{
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action))
			{
				String errMsg = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
				if (errMsg != null && errMsg.length() > 0)
				{
					Toast.makeText(Podcast_1603637773_148d968af0.this, errMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Handles PlaylistManager results. LOADED and EXPANDED both replace the playlist with the
	 * manager's current one, keep the old shuffle mode, set repeat to OFF, sync it with the
	 * service and rebind the adapter; LOADED also saves it, EXPANDED also stops the refresh
	 * progress. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, against the old one; true when the
				// service has no playlist or already holds this one, in which case the service is
				// switched to the new instance below.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist));
				// Read before the assignment below, so getShuffleMode still sees the outgoing
				// playlist's mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist srcPlaylist = Podcast_1603637773_148d968af0_PlaylistManager.getCurrentPlaylist();
				if (srcPlaylist != null)
				{
					playlist = srcPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					savePlaylist();
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so the list is rebuilt from the resource arrays.
				startPlaylistExpand();
			}
			else if ("com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist srcPlaylist = Podcast_1603637773_148d968af0_PlaylistManager.getCurrentPlaylist();
				if (srcPlaylist != null)
				{
					playlist = srcPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			}
			else if ("com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Enum.valueOf throws IllegalArgumentException for a name outside
					// PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						// Only an expand failure needs the refresh spinner stopped.
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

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
	 * A distinct requestCode per call keeps PendingIntents apart: with the same code and an equal
	 * intent, getService with flags 0 returns the existing PendingIntent with its first extras,
	 * since extras take no part in the match.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
		PendingIntent playPending = PendingIntent.getService(context, requestCode, playIntent, 0);
		return playPending;
	}

	/**
	 * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when a playlist is given, the manager's action prefix and any non-empty title. It also
	 * embeds a PendingIntent that starts the PlaylistManager load of the saved playlist JSON file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1603637773_148d968af0_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
		{
			playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", title);
		}
		Intent loadIntent = Podcast_1603637773_148d968af0_PlaylistManager.createLoadIntent(context, "Podcast_1603637773_148d968af0_playlist.json");
		// RequestCodes.next gives this load PendingIntent its own code, for the same reason as in
		// createPlayPendingIntent.
		PendingIntent loadPending = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", loadPending);
		return playIntent;
	}

	/**
	 * Opens the episode screen for the tapped index; negative indexes are ignored.
	 */
	@Override
	public final void onEpisodeClick(final int activityIndex)
	{
		if (activityIndex < 0)
		{
			return;
		}

		Intent intent = new Intent(Podcast_1603637773_148d968af0.this, Podcast_1603637773_148d968af0_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", activityIndex);
		// The playlist goes through the manager's static slot, not the intent; the intent carries
		// only the index.
		Podcast_1603637773_148d968af0_PlaylistManager.setCurrentPlaylist(playlist);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already on the back stack; the start
		// waits for AdManager.runAfterAd.
		AdManager.runAfterAd(Podcast_1603637773_148d968af0.this, new IntentRunnable(Podcast_1603637773_148d968af0.this, intent));
	}

	/**
	 * Builds share text: the title, then a bracketed part with album, artist and formatted date in
	 * that order, each only when non-empty, then a space and the URI. Example: title T, album A,
	 * no artist and a year give "T (A, <date>) <uri>"; artist Ar alone gives "T (Ar) <uri>".
	 * Without a title it is just the URI, or empty, and the result is always wrapped in
	 * listening_to.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackString = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}

					title += ")";
				}
				if (title.length() > 0)
				{
					title += " ";
				}

				trackString = title + item.uri;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					trackString = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackString);
	}

	/**
	 * Saves the request as pending first, since the permission dialog and its result arrive later
	 * and need the sound kind and the index.
	 */
	private void playWithPermission(int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog comes first when the system says one should be shown; OK then
			// requests with the stored code, and any other outcome drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast_1603637773_148d968af0.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast_1603637773_148d968af0.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(Podcast_1603637773_148d968af0.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Permission already held, so the sound is applied at once; a code outside the three
			// kinds applies nothing but still clears the pending pair.
			switch (requestCode)
			{
			case RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid index and a non-null item. Live
	 * streams are refused for every kind, and the ringtone kind is refused without telephony; only
	 * then is SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void setAsSound(int activityIndex, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(activityIndex))
				{
					item = playlist.getItem(activityIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						Intent ringtoneService = new Intent(Podcast_1603637773_148d968af0.this, SetRingtoneService.class);
						ringtoneService.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneService.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneService.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneService);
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
			Toast.makeText(Podcast_1603637773_148d968af0.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager kinds;
	 * setAsSound only receives those three.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}

	/**
	 * Entries carry the playlist index as item id and the action as group id, which
	 * onContextItemSelected reads back. Remote, uncached items get cache-aware entries; local or
	 * cached items get play controls from playlist.state plus delete. Without a bound cache
	 * service only the header and the share entry are added.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int activityIndex)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(activityIndex))
			{
				AudioItem item = playlist.getItem(activityIndex);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (audioCacheService != null)
				{
					if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasCachedFile(item.uri))
					{
						if (cacheActionsEnabled)
						{
							String uri = item.uri;
							CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
							// Download entries appear only while the URI is none of QUEUED,
							// DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is further
							// withheld while STREAMING.
							boolean addToCache = cacheStatus != CacheItem.CacheStatus.QUEUED && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
									&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING;
							if (addToCache)
							{
								if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
								{
									menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, activityIndex, 0, R.string.audio_context_menu_download_and_play);
								}
								menu.add(CONTEXT_GROUP_DOWNLOAD, activityIndex, 0, R.string.audio_context_menu_download);
							}
						}

						{
							String uri = item.uri;
							boolean cancelDownload = audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
							if (cancelDownload)
							{
								menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, activityIndex, 0, R.string.audio_context_menu_cancel_download);
							}
						}

						{
							String uri = item.uri;
							CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(uri);
							// Streaming is offered unless the URI is already streaming,
							// downloading, downloaded or playing.
							boolean playDirect = cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
									&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING;
							if (playDirect)
							{
								menu.add(CONTEXT_GROUP_STREAM, activityIndex, 0, R.string.audio_context_menu_stream);
							}
						}

						{
							// This row is the service's current track only when the service holds
							// this playlist and the index is its current one.
							boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(activityIndex);
							if (isPlaying && audioService.isPlaying())
							{
								menu.add(CONTEXT_GROUP_PAUSE, activityIndex, 0, R.string.audio_context_menu_pause);
							}
							if (isPlaying && (audioService.isPlaying() || audioService.isPaused()))
							{
								menu.add(CONTEXT_GROUP_STOP, activityIndex, 0, R.string.audio_context_menu_stop);
								if (audioService != null && audioService.getCurrentPosition() > 0)
								{
									menu.add(CONTEXT_GROUP_REWIND, activityIndex, 0, R.string.audio_context_menu_rewind);
								}
							}
							else
							{
								// Not the current track: rewind is offered when a saved listening
								// position above 0 exists for the URI.
								if (audioCacheService.getProgress(item.uri) > 0)
								{
									menu.add(CONTEXT_GROUP_REWIND, activityIndex, 0, R.string.audio_context_menu_rewind);
								}
							}
						}
					}
					else
					{
						boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(activityIndex);
						AudioService.PlaybackState playbackState = playlist.state;
						// Play is offered unless this row is the current track and playlist.state
						// is Playing; pause below also covers Preparing.
						if (!isPlaying || playbackState != AudioService.PlaybackState.Playing)
						{
							menu.add(CONTEXT_GROUP_PLAY, activityIndex, 0, R.string.audio_context_menu_play);
						}
						if (isPlaying)
						{
							if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
							{
								menu.add(CONTEXT_GROUP_PAUSE, activityIndex, 0, R.string.audio_context_menu_pause);
							}
							if (playbackState != AudioService.PlaybackState.Stopped)
							{
								menu.add(CONTEXT_GROUP_STOP, activityIndex, 0, R.string.audio_context_menu_stop);
							}
							if (audioService != null && audioService.getCurrentPosition() > 0)
							{
								menu.add(CONTEXT_GROUP_REWIND, activityIndex, 0, R.string.audio_context_menu_rewind);
							}
						}
						else
						{
							if (audioCacheService.getProgress(item.uri) > 0)
							{
								menu.add(CONTEXT_GROUP_REWIND, activityIndex, 0, R.string.audio_context_menu_rewind);
							}
						}
						if (item != null && audioCacheService.hasCachedFile(item.uri))
						{
							menu.add(CONTEXT_GROUP_DELETE, activityIndex, 0, R.string.audio_context_menu_delete);
						}
					}
				}
				if (showShareInContextMenu)
				{
					menu.add(CONTEXT_GROUP_SHARE, activityIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1603637773_148d968af0_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(Podcast_1603637773_148d968af0.this, "material");
	}

	/**
	 * Always OFF, so playlists loaded or expanded by the manager start with repeat off.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Returns the playlist's play order, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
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
	 * Scrolls to the index saved under listIndex in this activity's private preferences, 0 if none
	 * was saved.
	 */
	private void restoreScrollPosition()
	{
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, as with an empty list
	 * or one row taller than the screen, plus the playlist state name and current index; commit
	 * writes synchronously.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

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

	/**
	 * True only when the service is bound and holds a playlist that isSamePlaylist matches.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API level M there is no runtime write-settings grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(Podcast_1603637773_148d968af0.this) : true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
	 * blocks the ringtone kind.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Applies the mode to the service and the playlist and persists its name under REPEAT_MODE in
	 * the SoundBoardActivity preferences file; a null or empty message, as the menu items pass,
	 * shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", Context.MODE_PRIVATE);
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
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The play order goes to the service and to the playlist, as setRepeatMode does with the
	 * repeat mode. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (audioService != null)
		{
			audioService.setShuffleMode(shuffleMode);
		}
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * False for a missing service or an empty name; otherwise whether the file at the cache
	 * service's path for that name exists.
	 */
	private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * An AsyncTask can be executed only once, so every sync needs a new instance.
	 */
	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Transport controls; play, pause and stop act only while the audio service is bound.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			switch (viewId)
			{
			case R.id.play:
				if (audioService != null)
				{
					// The service gets this playlist before the intent is sent, and playback
					// starts at the current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, Podcast_1603637773_148d968af0.this, audioService.getClass());
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Podcast_1603637773_148d968af0.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast_1603637773_148d968af0.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// Previous and next go to the service when it plays this playlist; otherwise only
				// the playlist cursor moves and the rows rebind, without starting playback.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast_1603637773_148d968af0.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				break;
			case R.id.next:
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Podcast_1603637773_148d968af0.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				break;
			case R.id.indicator_shuffle:
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL is
				// treated as on and switched off.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it
				// starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
				break;
			}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(final int primaryColor, final int darkPrimaryColor)
	{
		if (primaryColor != -1)
		{
			themeColor = primaryColor;
		}
	}

	/***
	 * Android Back button behavior
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Returning from the write-settings screen: with the grant, the pending action resumes through
	 * playWithPermission, which may still ask for storage permission; without it the pending pair
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					playWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Share is pinned as an action or removed, refresh stays only when needRefreshAction is set,
	 * and a progress request made before the menu existed is replayed here.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareInMenu)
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

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * If the refresh item exists its action view expands now and the flag clears; otherwise the
	 * flag is set so onCreateOptionsMenu expands it later. Example: onCreate finds an expand
	 * running before the menu is built, the flag becomes true, and menu creation then shows the
	 * spinner.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	/**
	 * Collapses the action view when present and always clears the pending flag.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled cases set doSuper to false so the base class does not act on them as well.
		boolean doSuper = true;
		int itemId = item.getItemId();

		switch (itemId)
		{
		case R.id.goto_current_track:
			if (playlist != null && audioService != null)
			{
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int activityIndex = playlist.getCurrentIndex();
				// Opens the episode screen only when the service plays this playlist and a current
				// index exists; otherwise control falls through to the no_current_track toast.
				if (isThisPlaylist && activityIndex != -1)
				{
					Intent intent = new Intent(Podcast_1603637773_148d968af0.this, Podcast_1603637773_148d968af0_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", activityIndex);
					Podcast_1603637773_148d968af0_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					doSuper = false;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			doSuper = false;
			break;
		case R.id.refresh:
			// Scroll is saved first because the expanded playlist rebinds the adapter, and
			// setupAdapter restores that saved position.
			saveScrollPosition();
			startPlaylistExpand();
			getEventName();
			getActivityTitleForAnalytics();
			doSuper = false;
			break;
		// The repeat and shuffle entries are handled only with a playlist; without one they reach
		// the base class.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				doSuper = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				doSuper = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				doSuper = false;
			}
			break;
		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null)
			{
				setShuffleMode(shuffleMode, null);
				doSuper = false;
			}
			break;
		}
		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null)
			{
				setShuffleMode(shuffleMode, null);
				doSuper = false;
			}
			break;
		}
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			doSuper = false;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Podcast_1603637773_148d968af0.this, audioService.getClass());
				startService(intent);
			}
			doSuper = false;
			break;
		case R.id.share:
		{
			String shareString = "";
			// An active service supplies the text: its now-playing text unless empty or the
			// no_track placeholder, then a space and its current item's URI. Otherwise the
			// playlist's current item is described, and an empty result falls back to the app
			// name.
			if (audioService != null && audioService.isActive())
			{
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
				{
					shareString = getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (shareString.length() > 0)
					{
						shareString += " ";
					}
					shareString += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareString = describeTrack(playlist.getCurrentItem());
			}
			if (shareString.length() == 0)
			{
				shareString = getString(R.string.listening_to, AppUtils.getAppName(this, podcastCategoryId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
			startActivity(sendIntent);
			doSuper = false;
			break;
		}
		default:
			break;
		}

		return doSuper ? super.onOptionsItemSelected(item) : true;
	}

	/**
	 * goto_current_track is shown under the same rule its handler checks.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoTrackItem != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int activityIndex = playlist.getCurrentIndex();
				if (isThisPlaylist && activityIndex != -1)
				{
					visible = true;
				}
			}
			gotoTrackItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id is the playlist index given when the entry was added; -1 and unknown groups go
	 * to the base class, and handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		int activityIndex = item.getItemId();
		if (activityIndex != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
			case CONTEXT_GROUP_VIEW_TRACK_INFO:
				if (playlist != null)
				{
					// The item is stored before showDialog because onPrepareDialog for the
					// progress dialog starts the fetch from it.
					AudioItem audioItem = playlist.getItem(activityIndex);
					if (audioItem != null)
					{
						pendingTrackInfoItem = audioItem;

						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_GROUP_RINGTONE:
				if (ringtoneAllowed)
				{
					// Write-settings access is needed first; without it the request waits on the
					// system settings screen.
					if (canWriteSettings())
					{
						playWithPermission(RINGTONE, activityIndex);
					}
					else
					{
						requestSettingsPermission(RINGTONE, activityIndex);
					}
				}
				break;
			case CONTEXT_GROUP_NOTIFICATION:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						playWithPermission(NOTIFICATION, activityIndex);
					}
					else
					{
						requestSettingsPermission(NOTIFICATION, activityIndex);
					}
				}
				break;
			case CONTEXT_GROUP_ALARM:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						playWithPermission(ALARM, activityIndex);
					}
					else
					{
						requestSettingsPermission(ALARM, activityIndex);
					}
				}
				break;
			case CONTEXT_GROUP_SHARE:
				if (showShareInContextMenu)
				{
					String shareString = "";
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(activityIndex);
						if (audioItem != null)
						{
							shareString = describeTrack(audioItem);
							if (shareString.length() == 0)
							{
								shareString = getString(R.string.listening_to, AppUtils.getAppName(this, podcastCategoryId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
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
			case CONTEXT_GROUP_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(activityIndex);
					// Live streams and non-remote items are skipped.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// Without a bound cache service the download is requested by starting
						// AudioCacheService with a DOWNLOAD intent.
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
			case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(activityIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// A fresh request code keeps this track's play PendingIntent apart from
						// earlier ones; it goes to the cache service with autoplay set.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;
						PendingIntent playPending = createPlayPendingIntent(this, playlist, activityIndex, title, requestCode);
						if (playPending != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, playPending);
							}
							else
							{
								Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", playPending);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(activityIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXT_GROUP_STREAM:
			case CONTEXT_GROUP_PLAY:
				// Stream and play both go through playTrack.
				playTrack(activityIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_GROUP_PAUSE:
			{
				// Pause and stop act only on the service's current track of this playlist.
				boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(activityIndex);
				if (isPlaying)
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, Podcast_1603637773_148d968af0.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case CONTEXT_GROUP_STOP:
			{
				boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(activityIndex);
				if (isPlaying)
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast_1603637773_148d968af0.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case CONTEXT_GROUP_REWIND:
				if (audioService != null && playlist != null)
				{
					boolean rewound = false;
					// The current track is sought to 0 and its saved progress reset; any other
					// track only has its saved progress reset, which needs the cache service.
					boolean isThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(activityIndex);
					if (isThisTrack)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(activityIndex), 0);
						}
						rewound = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(activityIndex), 0);
						rewound = true;
					}
					if (rewound)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_GROUP_DELETE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(activityIndex);
					if (audioItem != null)
					{
						// As with download, an unbound cache service is reached through a DELETE
						// intent.
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Yields podcast_event.
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Legacy managed dialogs: each is built once here and reused until removeDialog, while
	 * onPrepareDialog runs before every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			trackInfoView = LayoutInflater.from(Podcast_1603637773_148d968af0.this)
					.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(Podcast_1603637773_148d968af0.this);
			dialog = builder.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							// Both OK and cancel clear showingTrackInfo so a later save does not
							// record the dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(Podcast_1603637773_148d968af0.this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the fetch and removes the dialog, so the next request
					// builds a fresh one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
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
	 * For the info dialog, fills each section and hides its heading, rule and text together when
	 * the field is empty. For the progress dialog, starts the fetch for pendingTrackInfoItem, or
	 * dismisses it when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView title_text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title_text != null)
				{
					// A null or empty title shows track_has_no_title instead of a blank.
					title_text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
				View artist_line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artist_heading != null)
					{
						artist_heading.setVisibility(View.VISIBLE);
					}
					if (artist_line != null)
					{
						artist_line.setVisibility(View.VISIBLE);
					}
					if (artist_text != null)
					{
						artist_text.setText(trackInfoArtist);
						artist_text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artist_heading != null)
					{
						artist_heading.setVisibility(View.GONE);
					}
					if (artist_line != null)
					{
						artist_line.setVisibility(View.GONE);
					}
					if (artist_text != null)
					{
						artist_text.setVisibility(View.GONE);
					}
				}
				View album_heading = trackInfoView.findViewById(R.id.album_heading);
				View album_line = trackInfoView.findViewById(R.id.album_line);
				TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (album_heading != null)
					{
						album_heading.setVisibility(View.VISIBLE);
					}
					if (album_line != null)
					{
						album_line.setVisibility(View.VISIBLE);
					}
					if (album_text != null)
					{
						album_text.setText(trackInfoAlbum);
						album_text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (album_heading != null)
					{
						album_heading.setVisibility(View.GONE);
					}
					if (album_line != null)
					{
						album_line.setVisibility(View.GONE);
					}
					if (album_text != null)
					{
						album_text.setVisibility(View.GONE);
					}
				}
				View year_heading = trackInfoView.findViewById(R.id.year_heading);
				View year_line = trackInfoView.findViewById(R.id.year_line);
				TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (year_heading != null)
					{
						year_heading.setVisibility(View.VISIBLE);
					}
					if (year_line != null)
					{
						year_line.setVisibility(View.VISIBLE);
					}
					if (year_text != null)
					{
						year_text.setText(trackInfoYear);
						year_text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (year_heading != null)
					{
						year_heading.setVisibility(View.GONE);
					}
					if (year_line != null)
					{
						year_line.setVisibility(View.GONE);
					}
					if (year_text != null)
					{
						year_text.setVisibility(View.GONE);
					}
				}
				View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcast_heading != null)
					{
						shoutcast_heading.setVisibility(View.VISIBLE);
					}
					if (shoutcast_line != null)
					{
						shoutcast_line.setVisibility(View.VISIBLE);
					}
					if (shoutcast_text != null)
					{
						shoutcast_text.setText(trackInfoShoutcast);
						shoutcast_text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcast_heading != null)
					{
						shoutcast_heading.setVisibility(View.GONE);
					}
					if (shoutcast_line != null)
					{
						shoutcast_line.setVisibility(View.GONE);
					}
					if (shoutcast_text != null)
					{
						shoutcast_text.setVisibility(View.GONE);
					}
				}
				View description_heading = trackInfoView.findViewById(R.id.description_heading);
				View description_line = trackInfoView.findViewById(R.id.description_line);
				TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (description_heading != null)
					{
						description_heading.setVisibility(View.VISIBLE);
					}
					if (description_line != null)
					{
						description_line.setVisibility(View.VISIBLE);
					}
					if (description_text != null)
					{
						description_text.setText(trackInfoDescription);
						description_text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll applies after the new text is laid out; the
							// offset comes from the saved state, 0 for a fresh dialog.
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
					if (description_heading != null)
					{
						description_heading.setVisibility(View.GONE);
					}
					if (description_line != null)
					{
						description_line.setVisibility(View.GONE);
					}
					if (description_text != null)
					{
						description_text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Live streams are fetched only when the URI differs from lastBadHtml; a
					// matching or null URI gets the dialog with empty metadata.
					if (isDifferentFromLastBad(item.uri))
					{
						pendingTrackInfoItem = item;
						InfoCallback resultListener = new InfoCallback()
						{
							@Override
							public final void onMetadata(final StreamMetadata result)
							{
								showTrackInfoDialog(item, result);
							}
						};
						StreamInfoTask currentTask = new StreamInfoTask(resultListener);
						trackInfoTask = currentTask;
						currentTask.execute(new String[]{ item.uri });
					}
					else
					{
						showTrackInfoDialog(item, StreamMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					InfoCallback resultListener = new InfoCallback()
					{

						@Override
						public final void onMetadata(final StreamMetadata trackResult)
						{
							showTrackInfoDialog(item, trackResult);
						}

						@Override
						public final void onTrackInfo(final TrackInfo trackResult)
						{
							new Podcast_1603637773_148d968af0_TrackInfoCallback(Podcast_1603637773_148d968af0.this, item).onTrackInfo(trackResult);
						}
					};

					// Assets are opened here on the main thread and the task gets the descriptor;
					// other items pass the URI to UrlInfoTask.
					if (item.isAsset())
					{
						AssetInfoTask currentTask = new AssetInfoTask(resultListener);
						trackInfoTask = currentTask;
						try
						{
							String uriString = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// A non-empty folder is prefixed: folder F and URI a.mp3 open F/a.mp3.
							boolean concatPath = audioFolder != null && !"".equals(audioFolder);
							if (concatPath)
							{
								uriString = audioFolder + "/" + uriString;
							}
							AssetFileDescriptor afd = getAssets().openFd(uriString);
							currentTask.execute(new AssetFileDescriptor[]{ afd });
						}
						catch (IOException e)
						{
							// An unopenable asset abandons the fetch and dismisses the progress
							// dialog through the main handler.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@SuppressWarnings("deprecation")
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						UrlInfoTask currentTask = new UrlInfoTask(resultListener);
						trackInfoTask = currentTask;
						currentTask.execute(new String[]{ item.uri });
					}
				}
			}
			else
			{
				// With no pending item the spinner is dismissed on a later main-thread turn, after
				// this prepare call returns.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable()
					{
						@SuppressWarnings("deprecation")
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Can be reached from a task callback, so the task fields clear at once and all dialog work is
	 * posted to the main handler.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamMetadata trackResult)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@SuppressWarnings("deprecation")
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo = "";
					// StreamMetadata.empty() is compared by identity; only real metadata adds the
					// song title after two line separators and the status, listener, peak, max and
					// bitrate lines.
					if (trackResult != null && trackResult != StreamMetadata.empty())
					{
						String separator = System.getProperty("line.separator");
						String title = item.title;
						String shoutcastTitle = trackResult.getSongTitle();
						if (shoutcastTitle.length() > 0)
						{
							title += separator + separator + shoutcastTitle;
						}
						trackInfoTitle = title;
						// Any non-zero status reads as online.
						shoutcastInfo += getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfo += separator + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners);
						shoutcastInfo += separator + getString(R.string.metadata_peak_listeners, trackResult.peakListeners);
						shoutcastInfo += separator + getString(R.string.metadata_max_listeners, trackResult.maxListeners);
						shoutcastInfo += separator + getString(R.string.metadata_bitrate, trackResult.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections;
					// the scroll offset restarts at 0.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog fills the views only while it
					// is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * One listener serves both buttons; callers switch on the button id it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(Podcast_1603637773_148d968af0.this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the pending pair, then asks before opening the write-settings screen for this
	 * package; the answer returns through onActivityResult.
	 */
	private void requestSettingsPermission(int permissionType, int activityIndex)
	{
		pendingRequestCode = permissionType;
		pendingTrackIndex = activityIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
					startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands the playlist to the service while keeping its place. When the service holds another
	 * object that isSamePlaylist rejects, the service is left untouched; otherwise the service's
	 * current item is located in the new playlist. Example: the service index 3 points at an item
	 * other than the one playing, which is found at 5 here, so the new index becomes 5.
	 */
	private void syncServicePlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.equals((Object) this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
					{
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while its item there is the one playing;
					// otherwise the playing item is searched by indexOf, then by URI.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = playlist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// A failed lookup leaves the playlist's own index.
					if (playlist.isValidIndex(currentIndex))
					{
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// Playback state is copied also when the service already holds this very object.
				playlist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The title view is looked up lazily and cached; onStop and playTrack drop the cached
	 * reference.
	 */
	private void showStatusText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets the current index and reads the item from the adapter; without an item or a bound
	 * service nothing more happens. The play intent resumes at the saved cache progress whenever
	 * it is 0 or more.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = adapter.getItem(position);
		}
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, Podcast_1603637773_148d968af0.this, audioService.getClass());
				intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", position);

				if (audioCacheService != null)
				{
					int seekPos = audioCacheService.getProgress(audioItem.uri);
					if (seekPos >= 0)
					{
						intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPos);
					}
				}

				startService(intent);

				// Dropped so the next status text looks the view up again.
				trackTitleView = null;

				if (!audioBound)
				{
					audioBindRequested = true;
					// The same play intent doubles as the bind intent while not yet bound.
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Group ids name the action; each entry's item id is the playlist index.
	 */
	private static final int CONTEXT_GROUP_VIEW_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_STREAM = 14;
	private static final int CONTEXT_GROUP_PLAY = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_REWIND = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;

	/**
	 * Seeds the manager's static slot with a playlist built from only the folder, source, modes
	 * and episode activity, then asks the manager to expand the four resource arrays and save the
	 * result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void startPlaylistExpand()
	{
		Intent loadIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1603637773_148d968af0_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Podcast_1603637773_148d968af0/podcast_playlist_22";
		playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0_Episode";
		Podcast_1603637773_148d968af0_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1603637773_148d968af0_track_files);
		loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1603637773_148d968af0_track_titles);
		loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1603637773_148d968af0_track_descriptions);
		loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1603637773_148d968af0_track_types);
		loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1603637773_148d968af0_playlist.json");
		loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter once with its listeners pointing at this activity, later only swapping
	 * the playlist and cache. After restoring scroll it applies the one-time auto-play rule of the
	 * audio connection when a service is bound, returning early when neither initialLoad nor a
	 * requested track is set.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, Podcast_1603637773_148d968af0.this, Podcast_1603637773_148d968af0.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1603637773_148d968af0));
		}
		else
		{
			PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (plAdapter != null)
			{
				plAdapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					plAdapter.setCache(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same test as the connection's canAutoPlay: stopped, or paused on another
				// playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				initialLoad = false;
			}
			else
			{
				if (initialLoad)
				{
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
					{
						playTrack(0);
					}
				}
				else
				{
					return;
				}
				initialLoad = false;
			}
		}
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1603637773_148d968af0_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once; a preset value is kept.
		if (podcastCategoryId == -1)
		{
			podcastCategoryId = AppUtils.getCategoryId(this);
		}

		boolean restoringTrackInfo;
		if (bundle != null)
		{
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			// A pending fetch restored from the bundle also counts as restoring track info, which
			// sets the load's max age to 0 below.
			if (pendingTrackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
			{
				showStatusText(statusText);
			}
			refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		// A recreated activity or a notification launch never auto-plays track 0. Example: a fresh
		// start has a null bundle and no flag, giving true; after rotation the bundle is present,
		// giving false.
		initialLoad = bundle == null && !fromNotification;

		// While the manager is busy its broadcast delivers the playlist, so only flags and the
		// spinner are restored in the other branch.
		if (!Podcast_1603637773_148d968af0_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603637773_148d968af0_track_types,
					R.array.Podcast_1603637773_148d968af0_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// maximum age of the saved playlist; 0 while track info is being restored
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				Intent loadIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0.PlaylistManager.action.LOAD", null, this, Podcast_1603637773_148d968af0_PlaylistManager.class);
				loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1603637773_148d968af0_playlist.json");
				loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else
			{
				// Non-expandable tracks are built directly from the resource arrays with no
				// service round trip.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Podcast_1603637773_148d968af0/podcast_playlist_22";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
						R.array.Podcast_1603637773_148d968af0_track_files,
						R.array.Podcast_1603637773_148d968af0_track_titles,
						R.array.Podcast_1603637773_148d968af0_track_descriptions,
						R.array.Podcast_1603637773_148d968af0_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0_Episode";
				playlist = resourceBuilder.build();
				setupAdapter();
			}
		}
		else
		{
			// A recreated activity keeps the flags read from its bundle.
			if (bundle == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast_1603637773_148d968af0_track_types,
						R.array.Podcast_1603637773_148d968af0_track_files);
			}
			if (Podcast_1603637773_148d968af0_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}
	}

	/**
	 * Binds AudioService with BIND_AUTO_CREATE without starting it; AudioCacheService is both
	 * started and bound, so it keeps running after onStop unbinds. Receivers are registered only
	 * when not already registered.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// When already bound, only the cache files are reselected.
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast_1603637773_148d968af0_cache.dat");
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the sync,
	 * unbinds both services, detaches the cache from the adapter and unregisters every receiver.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Podcast_1603637773_148d968af0_PlaylistManager.isSavingOrExpanding(Podcast_1603637773_148d968af0.this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		{
			PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (plAdapter != null)
			{
				plAdapter.setCache((CacheSnapshot) null);
			}
		}

		// Receives the cache reference before it is nulled below; it may already be null if the
		// cache never connected.
		AudioCacheService.requestSave(this, audioCacheService);

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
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

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	public void onDestroy()
	{
		// The info fetch is cancelled here rather than in onStop, so it runs through a stop and
		// start and ends only with the activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The playlist travels through the manager's static slot; the intent carries only the file
	 * name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0.PlaylistManager.action.SAVE", null, Podcast_1603637773_148d968af0.this, Podcast_1603637773_148d968af0_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1603637773_148d968af0_playlist.json");
		Podcast_1603637773_148d968af0_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Scroll is saved on every pause, so a later setupAdapter can restore it.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
		}
	}

	/**
	 * An empty grantResults, as from an interrupted request, counts as a denial. The pending pair
	 * is cleared for every code, including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case RINGTONE:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case NOTIFICATION:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ALARM:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view just before saving, so a restored dialog
	 * reopens at the same position.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		{
			findViewById(R.id.contentAdLayout);
			AdManager.loadContentAd();
		}
	}

	// Brings the cache entries of the playlist in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// Read once into a local so the loop keeps one service even if onStop clears the field
			// meanwhile.
			final AudioCacheService audioCacheService = Podcast_1603637773_148d968af0.this.audioCacheService;
			if (playlist != null && audioCacheService != null)
			{
				boolean storageReady = StorageUtils.isAvailable();
				boolean canDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null)
				{
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item for isSameAs.
					AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (audioCacheService.isInCache(uri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// Flag set but file gone or storage unavailable: the flag is
								// cleared.
								if (cacheItem.downloaded)
								{
									if (!(storageReady && isCachedFileAvailable(audioCacheService, cacheItem.fileName)))
									{
										audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// Status DOWNLOADED without the flag: the flag is set when the
									// file exists, else the status resets to NONE.
									if (storageReady && isCachedFileAvailable(audioCacheService, cacheItem.fileName))
									{
										audioCacheService.setFlag(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads restart when downloads are allowed, for remote
								// non-live items only.
								if (canDownload && status == CacheItem.CacheStatus.QUEUED)
								{
									if (audioItem.isRemote() && !audioItem.type.isLiveStream())
									{
										audioCacheService.download(audioItem.uri, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isThisPlaylist || !isCurrent))
								{
									// A PLAYING or STREAMING mark on any item that is not this
									// playlist's current one becomes STOPPED.
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; other states leave it as it is.
							if (isThisPlaylist && isCurrent)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the downloaded flags are reconciled with the
					// files; play statuses stay untouched.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (audioCacheService.isInCache(uri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (storageReady && isCachedFileAvailable(audioCacheService, cacheItem.fileName))
									{
										continue;
									}
									audioCacheService.setFlag(uri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}
									if (storageReady && isCachedFileAvailable(audioCacheService, cacheItem.fileName))
									{
										audioCacheService.setFlag(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed to a Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Rebinds only when something changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
