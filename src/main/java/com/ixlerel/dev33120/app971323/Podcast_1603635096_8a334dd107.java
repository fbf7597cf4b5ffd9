/*
 * Shows one podcast's episode list and drives playback, downloads and ringtone setting for it
 * through bound services. The playlist is either built right away from resource arrays or loaded
 * and expanded by the PlaylistManager service, whose result comes back as a local broadcast and is
 * read through its static getCurrentPlaylist. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop undoes all of that. Each bind, load or
 * cache file load starts a CacheSyncTask, which brings cache entries in line with the files on
 * storage and the service's playback state. Ringtone requests go from the context menu through the
 * write-settings check and the storage permission to SetRingtoneService.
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

public class Podcast_1603635096_8a334dd107
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: 2 is the
	 * track info preview, 3 is the progress dialog shown while that info is fetched.
	 */
	private static final int DIALOG_PREVIEW_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
	/**
	 * Request code for the system write-settings screen, so onActivityResult can resume a ringtone
	 * request that was waiting on that screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. onContextItemSelected reads the group id as the action, while the
	 * item id carries the track index. Codes 1 to 3 are also the request codes of
	 * requestSetRingtone.
	 */
	private static final int CONTEXT_MENU_FLAG_RINGTONE = 1;
	private static final int CONTEXT_MENU_FLAG_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_FLAG_ALARM = 3;
	private static final int CONTEXT_MENU_FLAG_SHARE = 4;
	private static final int CONTEXT_MENU_FLAG_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_FLAG_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_FLAG_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_FLAG_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_FLAG_STREAM = 14;
	private static final int CONTEXT_MENU_FLAG_PLAY = 15;
	private static final int CONTEXT_MENU_FLAG_PAUSE = 16;
	private static final int CONTEXT_MENU_FLAG_STOP = 17;
	private static final int CONTEXT_MENU_FLAG_REWIND = 18;
	private static final int CONTEXT_MENU_FLAG_DELETE = 19;

	/**
	 * Intent extra naming the track to start on. onCreate reads it into autoPlayTrack, with -1
	 * when it is absent.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	/**
	 * Static switch read by onCreateItemContextMenu, which adds the download and download-and-play
	 * items only while it is true.
	 */
	private static boolean offerDownloadItems = true;

	/**
	 * Shared by every instance and consulted by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text passed to setStatusText. It is saved as "StatusText" and put back into the view in
	 * onCreate after recreation.
	 */
	private String statusMessage;

	/**
	 * Set when the audio binding connects and cleared in onDestroy. Most handlers test it for
	 * null, because it is null until the connection callback runs.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True between onServiceConnected of the cache connection and onStop or a disconnect.
	 */
	private boolean cacheBound;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before the
	 * connection callback arrives. onStop resets it.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Most recent sync task. onStop cancels it; tasks started earlier are not tracked.
	 */
	private CacheSyncTask cacheSyncTask;
	private View infoView;

	/**
	 * Scroll offset of the track info dialog. It is saved in onSaveInstanceState, applied after
	 * layout in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int savedScrollY;
	/**
	 * Texts shown by the track info dialog. setTrackInfo or the tag callback fills them, and they
	 * go through the saved-state bundle so a recreated activity can show the dialog again.
	 */
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	/**
	 * Item whose info is being fetched. A non-null value is saved, and on recreation onCreate
	 * treats it as an info request still under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch. Cancelling the progress dialog and onDestroy both cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream that returned no metadata. isNewHtml compares against it so that
	 * stream is not queried again. volatile makes writes from the metadata callback visible to
	 * other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Result of Playlist.isExpandable for the track arrays. When true the list is loaded through
	 * the PlaylistManager service, saved again in onStop and given a refresh action.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True on a fresh launch that did not come from a notification. The audio connection or
	 * setupAdapter uses it once to start track 0 and then clears it.
	 */
	private boolean shouldAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item, present only after onCreateOptionsMenu has run with needRefreshAction
	 * set.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh that started before the menu existed, so onCreateOptionsMenu can expand
	 * the refresh item later. It is also kept across recreation.
	 */
	private boolean showRefreshProgress;
	/**
	 * Whether the options menu keeps the refresh item. It is true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info preview dialog is up. The dialog's OK and cancel handlers clear it, and
	 * it is saved so the dialog returns after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Current playlist. On connect it may be replaced by the service's own instance of the same
	 * list, and each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces it.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheSnapshot;

	/**
	 * Views found lazily on first use. onStop nulls them so they are looked up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText, statusText;

	/**
	 * Toolbar colour taken from onToolbarSwatchReady. A value of -1 is ignored.
	 */
	private int toolbarColor;

	/**
	 * -1 until onCreate asks AppUtils. It is passed to AppUtils.getAppName to build the fallback
	 * share text.
	 */
	int podcastCategoryId = -1;

	/**
	 * Ringtone request waiting on a dialog, the permission prompt or the settings screen. The code
	 * is 1 to 3 and the index is a playlist position; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by the mode setters, so repeated toggles replace the text of a single
	 * toast.
	 */
	private Toast toast = null;
	private int unsetTint = 0xdfffffff;
	private int unsetToolbar = 0xdfffffff;

	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;
	private boolean allowShare = true;
	private boolean showShareItem = true;
	private boolean blinkOn = false;

	/**
	 * Created on the thread that builds the activity, the main thread. Callbacks use it to post
	 * dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate; -1 if no display was returned.
	 */
	private int rotation = -1;
	/**
	 * Track to start once both the service and the adapter are ready. It is cleared after one use.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Receives the AudioService binding. On connect it shares one playlist between the service and
	 * the list, starts a cache sync and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// serviceRef.get() can return null, which the check below allows for.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			audioBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopt the service's playlist if it is the same one.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Taking the service's own object makes the list and the service share one
						// current index and one playback state.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist or an empty one, so it is given this one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				startCacheSync();

				// Auto-play may only start when nothing is playing, or when a different playlist
				// is paused. For example, if this same list is paused the activity does not
				// restart it; if another list is paused, track 0 starts here.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// A requested track index takes priority over the plain auto-play flag. Both are
				// cleared whether or not playback started, so auto-play is tried at most once.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					shouldAutoPlay = false;
				}
				else if (shouldAutoPlay)
				{
					if (canAutoPlay)
					{
						playTrackAt(0);
					}
					shouldAutoPlay = false;
				}
			}

			// The goto_current_track item depends on audioService, so the menu is rebuilt now that
			// it is set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here. audioService keeps its last reference until
			// onDestroy.
			audioBound = false;
		}
	};


	/**
	 * Receives the AudioCacheService binding. On connect it points the service at its cache files,
	 * lets the adapter read cache status and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// Chooses the shared cache file as active and preloads this podcast's own cache file.
			// onStart repeats the same two calls when it finds the service already bound.
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.preloadFile("Podcast_1603635096_8a334dd107_cache.dat");

			// If the service already holds this playlist it is marked active again, as the audio
			// connection does.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(cacheService);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Without a service the adapter is given a null snapshot so it stops showing cache
			// status.
			cacheSnapshot = null;

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache((CacheSnapshot)null);
			}
		}
	};


	/**
	 * Each run shows or hides the current-time text and flips blinkOn, so running it repeatedly
	 * makes the time blink.
	 */
	private Blinker blinker = new Blinker(
		new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeText != null)
				{
					currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		}
	);


	/**
	 * Copies the playback position into the seek bar and time label, then posts itself again one
	 * second later while audio plays. Once playback stops it stops posting itself, so it must be
	 * posted again to restart. A position of -1 is shown as 0:00.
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
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Keep polling only while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast_1603635096_8a334dd107.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * Wraps the play intent for the cache service to fire after a download. Callers pass a fresh
	 * request code so separate PendingIntents do not match and replace each other.
	 */
	static PendingIntent createPendingPlay(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}


	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, playlist id,
	 * manager prefix and optional title. It also nests a PendingIntent for the manager's load
	 * intent of this playlist's JSON file. RequestCodes.next() gives that nested intent its own
	 * code on each call.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent audioIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context, AudioService.class);
		audioIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
		audioIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			audioIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
		}
		audioIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1603635096_8a334dd107_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
		{
			audioIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", title);
		}

		Intent playlistIntent = Podcast_1603635096_8a334dd107_PlaylistManager.createLoadIntent(context,
				"Podcast_1603635096_8a334dd107_playlist.json");
		audioIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0));

		return audioIntent;
	}


	/**
	 * Builds the share text "title (album, artist, date) uri". Empty parts are left out with their
	 * commas, and the date is formatted as an abbreviated date. For example, title "Ep 1", no
	 * album, artist "Host" and a date give "Ep 1 (Host, <date>) <uri>". With no title only the URI
	 * is used, and a null item gives an empty description.
	 */
	private String describeItem(AudioItem item)
	{
		String desc = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String date = item.date;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				if (hasAlbum || hasArtist || hasDate)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
							if (hasDate)
							{
								// The date string goes through DateParser, and the result is
								// formatted for the device locale.
								title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasDate)
						{
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						if (hasArtist)
						{
							title += artist;
							if (hasDate)
							{
								title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasDate)
						{
							title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}

					title += ")";
				}
				// Always true at this point because the title was checked non-empty above. The
				// space separates the description from the URI.
				if (title.length() > 0)
				{
					desc = title + " ";
				}
				desc += item.uri;
			}
			else
			{
				String fromUri = item.uri;
				if (fromUri != null && fromUri.length() > 0)
				{
					desc = item.uri;
				}
			}
		}

		// The description is put into the listening_to format string.
		return getString(R.string.listening_to, desc);
	}


	/**
	 * Starts a ringtone change for a track after checking the storage permission. Request code 1,
	 * 2 or 3 becomes ringtone type 1, 2 or 4, the values ringtoneTypeName accepts. When the
	 * permission is not yet granted the pending fields carry the request to
	 * onRequestPermissionsResult.
	 */
	private void requestSetRingtone(int requestCode, int trackIndex)
	{
		// Stored before any dialog so the dialog listeners and the permission callback can still
		// see the request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Need to request permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show explanation to user first.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// The same listener serves both buttons, so the button id decides.
							// Only OK goes on to the system prompt.
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Ask for permission now.
									ActivityCompat.requestPermissions(Podcast_1603635096_8a334dd107.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
								}
								break;

								default:
								{
									// Call this off.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Call this off.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
				return;
			}

			// No explanation needed, we can request the permission here.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Already have permission.
		switch (requestCode)
		{
			case 1:
				setRingtone(trackIndex, 1);
				break;
			case 2:
				setRingtone(trackIndex, 2);
				break;
			case 3:
				setRingtone(trackIndex, 4);
				break;
			default:
				break;
		}
		// The request was served directly, so nothing stays pending.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * Shows the info dialog with the given item and stream metadata. It can be called from a fetch
	 * callback, so the dialog work is posted to the handler. infoTask and pendingItem are cleared
	 * first so a later save does not record a finished fetch.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						setTrackInfo(item, metadata);
						savedScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_PREVIEW_TRACK_INFO_ID);
						isNewHtml(item.uri);
					}
				}
			);
		}
	}


	/**
	 * Fills the dialog fields from an item and optional stream metadata. Metadata equal to the
	 * shared empty instance counts as none. For a song title "Live Set" the title becomes the item
	 * title, two line breaks, then "Live Set". The status lines hold online state, listener
	 * counts, peak, maximum and bitrate. Artist, album and year are always cleared here.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcast;
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineFeed = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0)
			{
				infoTitle = item.title + lineFeed + lineFeed + metadata.getSongTitle();
			}
			else
			{
				infoTitle = item.title;
			}

			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast += lineFeed;
			shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			shoutcast += lineFeed;
			shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			shoutcast += lineFeed;
			shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
			shoutcast += lineFeed;
			shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			infoTitle = item.title;
			shoutcast = "";
		}

		infoShoutcast = shoutcast;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}


	/**
	 * Applies a repeat mode to the service and the playlist, stores it in shared preferences as
	 * "REPEAT_MODE", and shows msg as a toast when it is not empty. commit writes the preference
	 * synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			if (msg != null && msg.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}


	/**
	 * Applies the play order to the service and the playlist, as setRepeatMode does with the
	 * repeat mode. A null or empty msg shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		if (audioService != null)
		{
			audioService.setShuffleMode(mode);
		}
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(msg);
			toast.show();
		}
	}


	/**
	 * Shows an OK/Cancel dialog with one listener for both buttons. Back or a touch outside calls
	 * cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}


	/**
	 * True only when the service exists, the name is not empty, and the file at the service's path
	 * for that name is on storage.
	 */
	private boolean cacheFileExists(AudioCacheService cacheService, String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}


	/**
	 * True for a non-null URI that differs from the last stream that gave no metadata; false for
	 * null.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}


	/**
	 * Explains why the write-settings permission is needed and, on OK, opens the system screen for
	 * this package. onActivityResult with REQUEST_CODE_WRITE_SETTINGS picks up the request from
	 * the pending fields.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Show explanation to user first.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Ask for permission now; the answer arrives in onActivityResult().
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
							Podcast_1603635096_8a334dd107.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						}
						break;

						default:
						{
							// Call this off.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Call this off.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}


	/**
	 * Hands a newly loaded playlist to the service while keeping playback in place. If the service
	 * holds a different instance of the same list, its current track is found in the new list and
	 * selected there, and the service's playback state is copied. If the service plays another
	 * playlist entirely, nothing is handed over.
	 */
	private void playlistBuildTarget(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				if (!current.equals(playlist))
				{
					if (!current.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Carry the playing track over to the new playlist.
					int index = current.getCurrentIndex();
					// The old index is trusted only if it still points at the item the service
					// plays. Otherwise the item is searched for in the new list, first as an item
					// and then by URI. For example, if an episode moves from index 3 to 4 after a
					// refresh, index 4 is selected.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that was not found (-1) leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the playback state even when the instances are equal, so the list shows
				// what the service is doing.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}


	/**
	 * Records the text for saving and shows it in the track title view, which is looked up the
	 * first time it is needed.
	 */
	private void setStatusText(String text)
	{
		statusMessage = text;

		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.track_title);
		}
		if (statusText != null)
		{
			statusText.setText(text);
		}
	}


	/**
	 * Plays the track at index through AudioService, resuming from the position the cache stored
	 * for it. Nothing is started when there is no adapter item or no bound service. startService
	 * keeps the service running after unbinding, and the bind is only requested here if none
	 * exists.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem item;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			// The item comes from the adapter rather than the playlist, so it matches what the
			// list displays.
			item = adapter.getItem(index);
		}
		else
		{
			item = null;
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", index);

			if (cacheService != null)
			{
				int position = cacheService.getProgress(item.uri);
				// A stored position of 0 or more is passed on, so a rewound track (progress 0)
				// explicitly seeks to the start.
				if (position >= 0)
				{
					audioIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", position);
				}
			}

			startService(audioIntent);

			// Forces setStatusText to look the view up again.
			statusText = null;

			if (!audioBound)
			{
				audioBindRequested = true;
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}


	/**
	 * Sends a track to SetRingtoneService after checks in this order: external storage mounted,
	 * playlist present, valid index, not a live stream. A ringtone (type 1) is also refused on a
	 * device with no phone radio. Each refusal shows a toast naming the sound type.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}
				else
				{
					audioItem = null;
				}
				if (audioItem != null)
				{
					// A live stream cannot be made into a ringtone.
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhone() && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}


	/**
	 * Repeat mode used when there is no playlist, and applied to every loaded or expanded
	 * playlist.
	 */
	private static Playlist.RepeatMode getRepeatFallback()
	{
		return Playlist.RepeatMode.OFF;
	}


	/**
	 * Maps ringtone type 1, 2 or 4 to its display name. Any other value throws, which is why
	 * requestSetRingtone turns code 3 into 4.
	 */
	private String ringtoneTypeName(int type)
	{
		int nameId;
		switch (type)
		{
			case 1:
				nameId = R.string.ringtone;
				break;
			case 2:
				nameId = R.string.notification_sound;
				break;
			case 4:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(nameId);
	}


	/**
	 * Builds the lowercase event name "podcast_event".
	 */
	private static String eventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}


	/**
	 * Asks the PlaylistManager service to rebuild the playlist from the resource arrays and save
	 * it afterwards. A fresh playlist with this list's id and current shuffle mode is published
	 * first through setCurrentPlaylist for the service to fill. The result comes back as
	 * PLAYLIST_EXPANDED, which stops the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast_1603635096_8a334dd107_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Podcast_1603635096_8a334dd107/podcast_playlist_25";
		playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
		playlistBuilder.shuffleMode = currentShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107_Episode";
		Podcast_1603635096_8a334dd107_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1603635096_8a334dd107_track_files);
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1603635096_8a334dd107_track_titles);
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1603635096_8a334dd107_track_descriptions);
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1603635096_8a334dd107_track_types);
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
				"Podcast_1603635096_8a334dd107_playlist.json");
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshing();
	}


	/**
	 * Attaches a PlaylistAdapter the first time and afterwards only swaps in the playlist and
	 * cache. It then restores the saved scroll position and, once the service is bound, runs any
	 * pending auto-play. The auto-play rules match those in the audio connection, so whichever of
	 * the two runs last with both ready does the play.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1603635096_8a334dd107));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
				{
					adapter.setCache(cacheService);
				}
			}
		}

		restoreListIndex();

		if (playlist != null && audioService != null)
		{
			boolean playingPlaylist;

			if (autoPlayTrack >= 0)
			{
				playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (shouldAutoPlay)
			{
				playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
				{
					playTrackAt(0);
				}
			}
			else
			{
				// No auto-play was requested, so the flags are left as they are.
				return;
			}

			shouldAutoPlay = false;
		}
	}


	/**
	 * Reads the shuffle mode from the playlist, else from the service, else uses SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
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
	 * Scrolls to the list position stored by saveListIndex, or to the top when none is stored.
	 */
	private void restoreListIndex()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}


	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}


	/**
	 * Stores the first fully visible row, plus the playlist's state and current track, in this
	 * activity's preferences. When no row is fully visible, findFirstCompletelyVisibleItemPosition
	 * gives -1 and 0 is stored.
	 */
	private void saveListIndex()
	{
		if (layoutManager != null)
		{
			int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemPosition == -1)
			{
				firstItemPosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstItemPosition);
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
	 * True when the bound service holds this same playlist. The receivers and the prev/next
	 * buttons depend on this.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}


	/**
	 * Before API 23 the write-settings permission is granted at install time, so only newer
	 * versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}


	/**
	 * Starts a new sync each time. With AsyncTask's default serial executor, runs from earlier
	 * calls finish before a new one starts.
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
	 * A missing TelephonyManager is treated as a phone; otherwise any phone type other than NONE
	 * counts.
	 */
	private boolean isPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * True only in the MEDIA_MOUNTED state, so read-only or removed storage counts as unavailable.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * Expands the refresh item's action view as a progress indicator. Before the menu exists it
	 * only records the request for onCreateOptionsMenu.
	 */
	private void startRefreshing()
	{
		if (refreshItem == null)
		{
			showRefreshProgress = true;
		}
		else
		{
			MenuItemCompat.expandActionView(refreshItem);
			showRefreshProgress = false;
		}
	}


	private void stopRefreshing()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		showRefreshProgress = false;
	}


	/**
	 * Publishes the current playlist through setCurrentPlaylist before starting SAVE, so the
	 * manager service saves this object to the playlist JSON file.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107.PlaylistManager.action.SAVE",
				null, this, Podcast_1603635096_8a334dd107_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
				"Podcast_1603635096_8a334dd107_playlist.json");
		Podcast_1603635096_8a334dd107_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Opens the episode page for a row after AdManager has had its turn. Negative indexes are
	 * ignored. The playlist is shared through the manager's static slot, and CLEAR_TOP reuses an
	 * episode page already in the back stack.
	 */
	@Override
	public final void onEpisodeClick(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}

		Intent pageIntent = new Intent(this, Podcast_1603635096_8a334dd107_Episode.class);
		pageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pageIntent.putExtra("TRACK_INDEX", trackIndex);
		Podcast_1603635096_8a334dd107_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.runAfterAd(this, new IntentRunnable(this, pageIntent));
	}


	/**
	 * Builds the long-press menu for one track. Each entry uses its action flag as group and the
	 * track index as item id. Remote, non-live tracks not yet cached get download, stream and
	 * transport entries by cache status; other tracks get play, transport and delete entries by
	 * the playlist's state. With no cache service only Share can appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);

		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (cacheService != null)
		{
			if (audioItem != null &&
				audioItem.isRemote() &&
				!audioItem.isLiveStream() &&
				!cacheService.hasCachedFile(audioItem.uri))
			{
				if (offerDownloadItems)
				{
					String uri = audioItem.uri;
					CacheItem.CacheStatus cacheStatus;
					// Download is offered only when the item is not already queued, downloading,
					// downloaded or playing. For example, a remote episode in NONE status gets
					// Download and play, Download and Stream.
					boolean canDownload = cacheService != null
							&& (cacheStatus = cacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
							&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
							&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
							&& cacheStatus != CacheItem.CacheStatus.PLAYING;

					if (canDownload)
					{
						// While the item streams, only a plain download is offered, not
						// download-and-play.
						if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
						{
							menu.add(CONTEXT_MENU_FLAG_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(CONTEXT_MENU_FLAG_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}

				String uri = audioItem.uri;
				boolean isDownloading = cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (isDownloading)
				{
					menu.add(CONTEXT_MENU_FLAG_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}

				uri = audioItem.uri;
				CacheItem.CacheStatus cacheStatus;
				// Stream is hidden while the item streams, downloads, plays or is already
				// downloaded. A queued item can still be streamed.
				boolean canStream = cacheService != null
						&& (cacheStatus = cacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
						&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
						&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
						&& cacheStatus != CacheItem.CacheStatus.PLAYING;
				if (canStream)
				{
					menu.add(CONTEXT_MENU_FLAG_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
				}

				// Current means this list is the service's playlist and the row is its current
				// index. Pause and stop apply only to that row.
				boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

				if (isCurrent && audioService.isPlaying())
				{
					menu.add(CONTEXT_MENU_FLAG_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
				}

				if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(CONTEXT_MENU_FLAG_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0)
					{
						menu.add(CONTEXT_MENU_FLAG_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getProgress(audioItem.uri) > 0)
				{
					menu.add(CONTEXT_MENU_FLAG_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				// This branch uses the playlist's own state, which playlistBuildTarget copies from
				// the service.
				AudioService.PlaybackState playbackState = playlist.state;

				if (!isCurrent || playbackState != AudioService.PlaybackState.Playing)
				{
					menu.add(CONTEXT_MENU_FLAG_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
				}

				if (isCurrent)
				{
					if (playbackState == AudioService.PlaybackState.Playing ||
						playbackState == AudioService.PlaybackState.Preparing)
					{
						menu.add(CONTEXT_MENU_FLAG_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
					}

					if (playbackState != AudioService.PlaybackState.Stopped)
					{
						menu.add(CONTEXT_MENU_FLAG_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
					}

					if (audioService != null && audioService.getCurrentPosition() > 0)
					{
						menu.add(CONTEXT_MENU_FLAG_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (cacheService.getProgress(audioItem.uri) > 0)
				{
					menu.add(CONTEXT_MENU_FLAG_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
				}

				// Delete appears only for items that have a cached file.
				if (audioItem != null && cacheService.hasCachedFile(audioItem.uri))
				{
					menu.add(CONTEXT_MENU_FLAG_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (allowShare)
		{
			menu.add(CONTEXT_MENU_FLAG_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1603635096_8a334dd107_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	/**
	 * Coming back from the write-settings screen, a granted permission re-enters
	 * requestSetRingtone, which then checks the storage permission. A refusal drops the pending
	 * request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestSetRingtone(pendingRequestCode, pendingTrackIndex);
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
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * Handles the player buttons. Prev and next go to the service only when it holds this
	 * playlist; otherwise they move the list's own current index and redraw the rows. The shuffle
	 * button toggles between SEQUENTIAL and SHUFFLE, and the repeat button cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the list's current track, or track 0 when there is no playlist.
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

					startService(intent);

					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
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
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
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
			else if (id == R.id.indicator_shuffle)
			{
				String msg;
				Playlist.ShuffleMode shuffleMode;
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, msg);
			}
			else if (id == R.id.indicator_repeat)
			{
				switch (playlist != null ? playlist.repeatMode : getRepeatFallback())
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
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The index of the item in the list:
		int trackIndex = menuItem.getItemId();
		// Items with id -1 did not come from onCreateItemContextMenu, so the base class handles
		// them.
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int flag = menuItem.getGroupId();
		// Only stores the item and opens the progress dialog; onPrepareDialog starts the actual
		// fetch.
		if (flag == CONTEXT_MENU_FLAG_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO_ID);
				}
			}
			return true;
		}

		switch (flag)
		{
			// Ringtone, notification and alarm all need the write-settings permission first and
			// the storage permission second, each through its own prompt.
			case CONTEXT_MENU_FLAG_RINGTONE:
			{
				if (allowRingtone)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(1, trackIndex);
					}
					else
					{
						requestWriteSettings(1, trackIndex);
					}
				}
				break;
			}
			case CONTEXT_MENU_FLAG_NOTIFICATION:
			{
				if (allowNotification)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(2, trackIndex);
					}
					else
					{
						requestWriteSettings(2, trackIndex);
					}
				}
				break;
			}
			case CONTEXT_MENU_FLAG_ALARM:
			{
				if (allowAlarm)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(3, trackIndex);
					}
					else
					{
						requestWriteSettings(3, trackIndex);
					}
				}
				break;
			}
			case CONTEXT_MENU_FLAG_SHARE:
			{
				if (allowShare)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							String shareThis = describeItem(item);
							// A share text built from the item is replaced with the app name when
							// it is empty.
							if (shareThis.length() == 0)
							{
								shareThis = getString(R.string.listening_to, AppUtils.getAppName(this, podcastCategoryId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareThis);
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
					{
						startActivity(intent);
					}
				}
				break;
			}
			case CONTEXT_MENU_FLAG_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// A fresh request code keeps this PendingIntent from replacing one made
						// for another track.
						int requestCode = RequestCodes.next();
						PendingIntent pending = createPendingPlay(this, playlist, trackIndex, audioItem.title, requestCode);

						if (pending != null)
						{
							if (cacheService != null)
							{
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent starts the service with the same autoplay intent.
								cacheService.download(audioItem.uri, false, true, pending);
							}
							else
							{
								Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pending);
								startService(intent);
							}
							eventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_FLAG_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							// Same download with autoplay off, either directly or through a
							// DOWNLOAD intent when the service is not bound.
							cacheService.download(audioItem.uri, false);
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_FLAG_CANCEL_DOWNLOAD:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Stream and Play both go through playTrackAt, which seeks to any stored position.
			case CONTEXT_MENU_FLAG_STREAM:
			case CONTEXT_MENU_FLAG_PLAY:
			{
				playTrackAt(trackIndex);
				eventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_MENU_FLAG_PAUSE:
			{
				// Pause and stop act only on the row the service is currently playing from this
				// playlist.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case CONTEXT_MENU_FLAG_STOP:
			{
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// For the playing row this seeks to 0 and zeroes the stored progress. For any other
			// row it only zeroes the stored progress, so the next playTrackAt seeks to 0. The list
			// is redrawn only when something changed.
			case CONTEXT_MENU_FLAG_REWIND:
			{
				if (audioService != null && playlist != null)
				{
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						rewound = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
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
			}
			case CONTEXT_MENU_FLAG_DELETE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Deletes through the bound service, or through a DELETE intent when it is
						// not bound. The DELETED broadcast then shows a toast.
						if (cacheService == null)
						{
							Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}


	/**
	 * Sets up the list, restores the info dialog and refresh state, decides on auto-play and gets
	 * a playlist. If the manager service is already loading, no new request is made and the
	 * running one's broadcast is awaited.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1603635096_8a334dd107_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (podcastCategoryId == -1)
		{
			podcastCategoryId = AppUtils.getCategoryId(this);
		}

		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			// A track info dialog that was open or still fetching is restored. gettingTrackInfo
			// also turns true when a pending item was saved.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			savedScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusMessage = savedInstanceState.getString("StatusText");
			if (statusMessage != null)
			{
				setStatusText(statusMessage);
			}

			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Only a fresh start that was not opened from a notification plays on its own.
		shouldAutoPlay = savedInstanceState == null && !fromNotification;

		if (!Podcast_1603635096_8a334dd107_PlaylistManager.isLoading(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast_1603635096_8a334dd107_track_types, R.array.Podcast_1603635096_8a334dd107_track_files);

			if (playlistIsExpandable)
			{
				needRefreshAction = true;

				// Loaded copies up to 24 * 60 * 60 * 1000 = 86,400,000 ms old are accepted; while
				// track info is being restored, 0 is passed instead.
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L;

				Intent loadIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107.PlaylistManager.action.LOAD",
						null, this, Podcast_1603635096_8a334dd107_PlaylistManager.class);
				loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
						"Podcast_1603635096_8a334dd107_playlist.json");
				loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else
			{
				// A list that needs no expansion is built right away from the four resource arrays
				// and shown.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Podcast_1603635096_8a334dd107/podcast_playlist_25";
				Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(
					this,
					R.array.Podcast_1603635096_8a334dd107_track_files,
					R.array.Podcast_1603635096_8a334dd107_track_titles,
					R.array.Podcast_1603635096_8a334dd107_track_descriptions,
					R.array.Podcast_1603635096_8a334dd107_track_types
				);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = currentShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107_Episode";
				playlist = trackBuilder.build();

				setupAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Recreated activities keep the saved flags; a fresh one works them out again
				// here.
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast_1603635096_8a334dd107_track_types, R.array.Podcast_1603635096_8a334dd107_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			// A refresh already running in the manager keeps its progress indicator.
			if (Podcast_1603635096_8a334dd107_PlaylistManager.isExpanding(this))
			{
				startRefreshing();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// Remember the device's current rotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}


	/**
	 * Creates the two managed dialogs. The preview dialog keeps a reference to its inflated view
	 * in infoView so onPrepareDialog can fill it, and both its OK button and its cancel clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_PREVIEW_TRACK_INFO_ID:
			{
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();
			}
			break;

			case DIALOG_GETTING_TRACK_INFO_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							// Cancelling the progress dialog stops a running fetch and removes the
							// dialog so the next request creates a new one.
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
							}
						}
					}
				);
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}


	/**
	 * Sets up the share and refresh items. The refresh item is kept only for expandable playlists,
	 * and a refresh recorded before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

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

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress)
			{
				startRefreshing();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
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
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}


	/**
	 * Runs the options menu. Items that open another screen set intent, which is started once
	 * after the switch. Any item handled here returns true without calling the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		boolean actionTaken = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Like onPrepareOptionsMenu, this requires the service to hold this list with a
				// current track; otherwise a toast explains there is none.
				if (playlist != null && audioService != null)
				{
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (isPlaying && currentTrack != -1)
					{
						intent = new Intent(this, Podcast_1603635096_8a334dd107_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast_1603635096_8a334dd107_PlaylistManager.setCurrentPlaylist(playlist);
					}
				}
				if (intent == null)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				actionTaken = true;
			}
			break;

			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				actionTaken = true;
			}
			break;

			case R.id.refresh:
			{
				saveListIndex();
				// The scroll position is saved before the list is rebuilt, so setupAdapter can
				// restore it afterwards.
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				actionTaken = true;
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					actionTaken = true;
				}
			}
			break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					actionTaken = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					actionTaken = true;
				}
			}
			break;

			case R.id.share:
			{
				// While the service is active, shares its now-playing text (unless it is the
				// no_track text) followed by the current URI, for example "listening_to(Ep 5)
				// <uri>". Otherwise it describes the playlist's current item. An empty result
				// falls back to the app name.
				String shareThis = "";

				if (audioService != null && audioService.isActive())
				{
					String audioName = audioService.getNowPlayingText();
					if (audioName != null && audioName.length() > 0 && !audioName.equals(getString(R.string.no_track)))
					{
						shareThis = getString(R.string.listening_to, audioName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (shareThis.length() > 0)
						{
							shareThis += " ";
						}
						shareThis += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareThis = describeItem(playlist.getCurrentItem());
				}
				if (shareThis.length() == 0)
				{
					shareThis = getString(R.string.listening_to, AppUtils.getAppName(this, podcastCategoryId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareThis);
				startActivity(shareIntent);

				actionTaken = true;
			}
			break;

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null)
				{
					setShuffleMode(shuffleMode, null);
					actionTaken = true;
				}
			}
			break;

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null)
				{
					setShuffleMode(shuffleMode, null);
					actionTaken = true;
				}
			}
			break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				actionTaken = true;
			}
			break;

			default:
				break;
		}

		if (intent != null)
		{
			startActivity(intent);
		}

		return actionTaken || super.onOptionsItemSelected(item);
	}


	/**
	 * The visible row and player state are saved every time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListIndex();
		configChanging = false;
	}


	/**
	 * Fills the preview dialog from the info fields, hiding each section whose text is empty, or
	 * starts the fetch for the progress dialog. A live stream is queried with StreamInfoTask
	 * unless it already gave nothing. A bundled asset is opened under the playlist folder and read
	 * with AssetInfoTask. Anything else is read with UrlInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_PREVIEW_TRACK_INFO_ID)
		{
			if (showingTrackInfo && infoView != null)
			{
				TextView textView = (TextView)infoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
				}

				// <artist>
				View heading = infoView.findViewById(R.id.artist_heading);
				View line = infoView.findViewById(R.id.artist_line);
				textView = (TextView)infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(infoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				// </artist>

				// <album>
				heading = infoView.findViewById(R.id.album_heading);
				line = infoView.findViewById(R.id.album_line);
				textView = (TextView)infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				// </album>

				// <year>
				heading = infoView.findViewById(R.id.year_heading);
				line = infoView.findViewById(R.id.year_line);
				textView = (TextView)infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(infoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				// </year>

				// <shoutcast>
				heading = infoView.findViewById(R.id.shoutcast_heading);
				line = infoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				// </shoutcast>

				// <description>
				heading = infoView.findViewById(R.id.description_heading);
				line = infoView.findViewById(R.id.description_line);
				textView = (TextView)infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position once the view is laid out.
						final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(
								new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, savedScrollY);
									}
								}
							);
						}
						return;
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				// </description>
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO_ID)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						// Re-stored so onSaveInstanceState can keep the request until the callback
						// clears it.
						pendingItem = item;
						InfoCallback streamListener = new InfoCallback()
						{
							@Override
							public void onMetadata(StreamMetadata metadata)
							{
								// Don't ask this stream again if it gave nothing.
								if (metadata == null || metadata == StreamMetadata.empty())
								{
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					// A stream known to give no metadata is shown at once with the empty metadata.
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				pendingItem = item;
				InfoCallback tagListener = new InfoCallback()
				{
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(
								new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
										// Tag values replace the item's, but an empty tag title
										// keeps the item title, and a null info leaves album,
										// artist and year empty.
										infoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
										infoAlbum = info != null ? info.album : "";
										infoArtist = info != null ? info.artist : "";
										infoYear = info != null ? info.year : "";
										infoShoutcast = "";
										infoDescription = item.description;
										savedScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_PREVIEW_TRACK_INFO_ID);
									}
								}
							);
						}
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					infoTask = assetTask;
					try
					{
						String assetPath = item.uri;
						String localPlaylistPath = playlist != null ? playlist.folder : null;
						// A non-empty playlist folder is put in front, for example folder "audio"
						// and URI "ep1.mp3" open "audio/ep1.mp3".
						String path = localPlaylistPath != null && !"".equals(localPlaylistPath) ? localPlaylistPath + "/" + assetPath : assetPath;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(
								new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, null);
									}
								}
							);
						}
						return;
					}
				}

				UrlInfoTask urlTask = new UrlInfoTask(tagListener);
				infoTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}

			// With no pending item there is nothing to fetch, so the progress dialog is removed.
			if (handler != null)
			{
				handler.post(
					new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				);
			}
		}
	}


	/**
	 * Shows goto_current_track only when the service holds this list and the list has a current
	 * track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem goToCurrentTrack = menu.findItem(R.id.goto_current_track);
		if (goToCurrentTrack != null)
		{
			boolean enableGoto = false;
			if (playlist != null && audioService != null)
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isPlaying && currentTrack != -1)
				{
					enableGoto = true;
				}
			}

			goToCurrentTrack.setVisible(enableGoto);
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Completes a ringtone request after the storage permission prompt. Request codes 1, 2 and 3
	 * map to types 1, 2 and 4, and a denial or empty result does nothing. The pending fields are
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistIsExpandable)
		{
			AdManager.onActivityRestart();
		}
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Saves the info dialog, its scroll offset, the refresh flags and the status text for onCreate
	 * to restore. The scroll offset is read from the live view only while the dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && infoView != null)
		{
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				savedScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", savedScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusMessage);
	}


	/**
	 * Binds the audio service without starting it, and both starts and binds the cache service,
	 * each at most once between onStart and onStop. Then it registers the cache, audio, ringtone
	 * and playlist receivers with the local broadcast manager. Each receiver is created only when
	 * its field is null, and onStop unregisters it and nulls the field.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// If we haven't bound yet, do that now.
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;

			Intent audioIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;

			Intent cacheIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.preloadFile("Podcast_1603635096_8a334dd107_cache.dat");
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioReceiver == null)
		{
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
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}


	/**
	 * Saves the playlist unless a save is running, stops the sync, unbinds both services and
	 * unregisters the receivers. The cache save request runs while cacheService still holds the
	 * service, before the unbind clears it.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistIsExpandable && !Podcast_1603635096_8a334dd107_PlaylistManager.isSaving(this))
		{
			savePlaylistFile();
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

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			// The adapter stops reading the cache before the binding goes away.
			adapter.setCache((CacheSnapshot)null);
		}
		AudioCacheService.requestSave(this, cacheService);

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are looked up again after the next start.
		statusText = null;
		seekBar = null;

		// Collapses the refresh item; showRefreshProgress becomes false.
		stopRefreshing();
	}


	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
		}
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	/**
	 * Supplies the layout that the base activity inflates.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	/**
	 * Receives the two SetRingtoneService broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	/**
	 * Reacts to PlaylistManager results. A loaded or expanded playlist replaces the current one,
	 * is handed to the service and refreshes the list. A failed load falls back to expanding from
	 * resources, and an expansion error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean wasPlaying;
			if ("com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service counts as playing this list when it has no playlist or holds the
				// same one, and only then is it given the replacement.
				wasPlaying =
					audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// Each loaded list gets repeat OFF and keeps the shuffle mode in use before the
				// swap.
				Playlist.RepeatMode repeatMode = getRepeatFallback();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Podcast_1603635096_8a334dd107_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					playlistBuildTarget(playlist);
					setupAdapter();
					// After a load the list is written back at once through the manager.
					savePlaylistFile();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				return;
			}

			if ("com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built again from the resource
				// arrays.
				expandPlaylist();
				return;
			}

			if ("com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				wasPlaying =
					audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatFallback();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expandedPlaylist = Podcast_1603635096_8a334dd107_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					playlistBuildTarget(playlist);
					setupAdapter();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The refresh indicator stops even when no playlist came back.
				stopRefreshing();
				return;
			}

			// Saved broadcasts fall through; only ERROR reads the status, and only ERROR_EXPANDING
			// stops the refresh.
			if (!"com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlerel.dev33120.app971323.Podcast_1603635096_8a334dd107.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus code = PlaylistStatus.valueOf(status);
					switch (code)
					{
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * Keeps the list in step with cache service broadcasts: status changes redraw rows, deleting
	 * one of this list's files shows a toast, and a reload of either cache file triggers a new
	 * sync.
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
				return;
			}
			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromPath = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && playlist != null)
				{
					playlist.indexOfUri(fromPath);
				}
				return;
			}
			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromPath = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0 && playlist != null && playlist.indexOfUri(fromPath) != -1)
				{
					Toast.makeText(Podcast_1603635096_8a334dd107.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action))
			{
				String name = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
				// Only the two cache files this activity uses trigger a resync.
				if (name != null && (name.equals("audio_cache.dat") || name.equals("Podcast_1603635096_8a334dd107_cache.dat")))
				{
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				return;
			}
			// Cancellations are ignored; an error with a non-empty message is shown as a toast.
			if (!"com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
				if (errorMsg != null && errorMsg.length() > 0)
				{
					Toast.makeText(Podcast_1603635096_8a334dd107.this, errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	/**
	 * Updates the rows, seek bar and status text from AudioService broadcasts, and ignores them
	 * all unless the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null)
				{
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
					// The maximum is reset to the track duration on every update, so a track
					// change rescales the bar.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
				return;
			}
			if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				return;
			}
			// Track changes fall through; only ERROR puts its message in the status text.
			if (!"com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
				if (errorMsg != null)
				{
					setStatusText(errorMsg);
				}
			}
		}
	}


	/**
	 * Reconciles cache entries for every track of the playlist on a background thread and redraws
	 * the list afterwards when anything changed.
	 */
	final class CacheSyncTask
	extends AsyncTask<Void, Integer, Boolean>
	{
		public CacheSyncTask()
		{
		}


		/**
		 * Runs on a worker thread and reads playlist and audioService straight from
		 * the activity, so either can change while it runs. The loops check isCancelled() on
		 * every pass, so the cancel(true) in onStop ends a pass early. Returns true only when some
		 * cache entry was changed, and only then is the list redrawn.
		 */
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean changed = false;
			// A local copy keeps one service reference for the whole run, even if onStop nulls the
			// field meanwhile.
			final AudioCacheService cacheService = Podcast_1603635096_8a334dd107.this.cacheService;

			if (playlist != null && cacheService != null)
			{
				// Storage and download conditions are read once, and the whole pass uses those
				// values.
				boolean isStorageMounted = StorageUtils.isAvailable();
				boolean isConnected = StorageUtils.isDownloadAllowed();

				if (audioService != null)
				{
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist plays, each item is compared with AudioItem.empty(),
					// so no item of this list counts as current.
					AudioItem currentAudioItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}
						String fromUri = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(currentAudioItem);

						// An entry marked downloaded whose file is gone loses the flag. An entry
						// in DOWNLOADED status without the flag gets it when the file exists, or
						// is reset to NONE when it does not.
						if (cacheService.isInCache(fromUri))
						{
							CacheItem cacheItem = cacheService.getCacheItem(fromUri);
							if (cacheItem.downloaded)
							{
								if (!(isStorageMounted && cacheFileExists(cacheService, cacheItem.fileName)))
								{
									cacheService.setFlag(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								if (isStorageMounted && cacheFileExists(cacheService, cacheItem.fileName))
								{
									cacheService.setFlag(fromUri, true);
								}
								else
								{
									cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}

							CacheItem.CacheStatus cacheStatus = cacheItem.status;
							// Queued remote, non-live items start downloading when downloads are
							// allowed.
							if (isConnected && cacheStatus == CacheItem.CacheStatus.QUEUED)
							{
								if (audioItem.isRemote() && !audioItem.type.isLiveStream())
								{
									cacheService.download(audioItem.uri, false);
								}
							}
							else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
									&& (!playingPlaylist || !isCurrent))
							{
								cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}

						// The current track's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. When stopped, its status is left
						// unchanged.
						if (playingPlaylist && isCurrent)
						{
							CacheItem.CacheStatus status;
							if (audioService.isPlaying())
							{
								status = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
							}
							else if (audioService.isPaused())
							{
								status = CacheItem.CacheStatus.PAUSED;
							}
							else
							{
								continue;
							}
							cacheService.setStatus(fromUri, status);
							changed = true;
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run, and playback
					// statuses are left alone.
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}
						String fromUri = audioItem.uri;

						if (cacheService.isInCache(fromUri))
						{
							CacheItem cacheItem = cacheService.getCacheItem(fromUri);
							if (cacheItem.downloaded)
							{
								if (isStorageMounted && cacheFileExists(cacheService, cacheItem.fileName))
								{
									continue;
								}
								cacheService.setFlag(fromUri, false);
							}
							else
							{
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
								{
									continue;
								}
								if (isStorageMounted && cacheFileExists(cacheService, cacheItem.fileName))
								{
									cacheService.setFlag(fromUri, true);
								}
								else
								{
									cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			return changed;
		}


		@Override
		protected final void onCancelled()
		{
		}


		/**
		 * Redraws only for an uncancelled run that changed something, and only while the list view
		 * exists.
		 */
		@Override
		protected final void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result && recyclerView != null)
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
