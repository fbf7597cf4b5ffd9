/*
 * Shows a podcast's episodes in a list and drives playback, downloads, sharing, track info and
 * ringtone setting for them through two bound services and a playlist manager service. The
 * playlist is either built at once from resource arrays or loaded or expanded by the playlist
 * manager, which hands it back through a static shared playlist plus a local broadcast. onStart
 * binds the audio and cache services and registers four local broadcast receivers, and onStop
 * undoes all of this in a fixed order. When both the service and the playlist are present, a
 * one-shot auto-play starts a track chosen by the launching intent, or track 0, from either the
 * audio service connection or refreshTrackList, whichever comes second. A background CacheSyncTask
 * keeps each row's download and playback status in line with the files on storage, and
 * context-menu entries are built per status and dispatched by group id.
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
import java.util.Date;

/**
 * Implements the playlist adapter's click and context-menu callbacks, so the adapter reports row
 * taps to onEpisodeClick and long-presses to onCreateItemContextMenu with the row index.
 */
public class Podcast_1602978880_73add6c19b extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
		PlaylistAdapter.ContextMenuListener {

	// true if we are recreating the activity instance, and the "old" instance is not yet
	// gone
	private boolean retainingInstance;

	// permission to set the ringtone, notification, alarm
	private boolean ringtonePermitted = false;
	/**
	 * This flag and the ones around it gate context-menu groups 1 to 3 in onContextItemSelected;
	 * when a flag is false, that group's selection is consumed and nothing happens.
	 */
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;

	// share entries in the context menu and the options menu
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu shows the share item as an always-visible action with its
	 * icon; when false, it removes the item. shareEnabled separately gates the per-row share entry
	 * (group 4).
	 */
	private boolean shareVisible = true;

	// track info is displayed
	boolean showingTrackInfo;

	// we started getting track info for item, but when we finish the dialog may have
	// changed
	AudioItem pendingTrackInfoItem;

	// track info fetch task
	TrackInfoTask trackInfoTask;

	// status text remembered
	private String statusText;

	// view showing the status text
	private TextView titleView;

	// progress bar
	private SeekBar progressBar;

	// the currently playing time
	private TextView currentTimeView;

	// toggle the time 1/sec
	private boolean timeVisible = false;

	// repeating UI timer
	private final Handler handler = new Handler();

	// display rotation
	private int displayRotation = -1;

	// auto-play this track after the service connects, rather than at the playlist's
	// start
	private int autoPlayTrack = -1;

	// auto-play the first track after connecting to the service
	private boolean autoPlayPending;

	private int savedPosition = -536870913;
	private int savedDuration = -536870913;

	/**
	 * Overwritten from the podcast preferences in every onStart; the intents and service calls in
	 * this class still pass player type 2 explicitly.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Playlist
	private Playlist playlist;

	// playlist is expandable, if not static
	private boolean playlistExpandable;

	// whether the menu has a refresh item
	private boolean needsRefresh;

	// menu item for the refresh action, if present
	private MenuItem refreshMenuItem;

	// progress for refresh must be shown right away, but refresh menu item is not
	// yet ready
	private boolean progressActive;

	/**
	 * Only ever cleared here, when the cache service disconnects.
	 */
	private CacheSnapshot cacheObserver;
	/**
	 * Set when onStart issues bindService and cleared in onStop after unbinding; together with
	 * cacheBound it keeps onStart from binding the cache service a second time while a bind is in
	 * flight.
	 */
	private boolean cacheBinding;
	private boolean cacheBound;
	/**
	 * Receives the cache service once it is bound; the service reference feeds the adapter, the
	 * context menu, the sync task and the download and delete actions.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected( ComponentName className, IBinder binder ) {

			// The binder carries a reference to the running service object, so calls below go
			// straight to it rather than through intents.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;
			// Selects the shared cache file as active and preloads this activity's own cache file;
			// the receiver's LOADED branch reacts to either of these two file names.
			audioCacheService.setActiveFile( "audio_cache.dat" );
			audioCacheService.preloadFile(
					"Podcast_1602978880_73add6c19b_cache.dat"
			);
			// Only when the service is already playing an equivalent playlist is it told this
			// screen is active; a service busy with another playlist is left alone.
			if ( audioService != null && playlist != null
					&& playlist.isSamePlaylist( audioService.getPlaylist() ) ) {
				audioService.setActive( true );
			}
			// The adapter may not exist yet if the playlist is still loading; in that case
			// refreshTrackList passes the cache when it creates the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setCache( audioCacheService );
			}

			// Reconciles row statuses now that the cache service can be queried.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected( ComponentName arg0 ) {
			// Detaching the cache from the adapter keeps rows from reading a service that has gone
			// away; the audioCacheService field itself is left as it is.
			cacheBound = false;
			cacheObserver = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setCache( (CacheSnapshot) null );
			}
		}
	};
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Runs in UI thread (because broadcasts are delivered there) to work with playlist
	 * adapter.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Called for every cache broadcast registered in onStart; each branch redraws the list,
		 * shows a toast or restarts the sync, depending on the action.
		 */
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			// Any status change in the cache redraws all rows, since the broadcast handled here
			// does not say which row changed.
			if ( "com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals( action ) ||
					"com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
				String fromUri = intent.getStringExtra(
						"com.ixlerel.dev33120.app971323.extra.FROM_URI"
				);
				if ( fromUri != null && fromUri.length() > 0 && playlist != null ) {
					playlist.indexOfUri( fromUri );
				}
			} else if ( "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals( action ) ) {
				String fromUri = intent.getStringExtra(
						"com.ixlerel.dev33120.app971323.extra.FROM_URI"
				);
				// A deletion is announced only when the deleted URI belongs to this playlist;
				// indexOfUri gives -1 for foreign URIs, so other screens' deletions stay silent.
				if ( fromUri != null && fromUri.length() > 0 && playlist != null ) {
					int index = playlist.indexOfUri( fromUri );
					if ( index != -1 ) {
						Toast.makeText(
								Podcast_1602978880_73add6c19b.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG
						).show();
					}
				}
			} else if ( "com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals( action ) ) {
				String filename = intent.getStringExtra( "com.ixlerel.dev33120.app971323.extra.FILENAME" );
				// LOADED is broadcast for any cache file; only the two files selected in
				// onServiceConnected and onStart trigger a resync and redraw here.
				if ( filename != null && ( filename.equals( "audio_cache.dat" ) ||
						filename.equals(
								"Podcast_1602978880_73add6c19b_cache.dat"
						)
					) ) {
					// only interested if it was *our* cache
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ( "com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals( action ) ) {
				// nothing to do
			} else if ( "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals( action ) ) {
				String message = intent.getStringExtra( "com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE" );
				// A null or empty error message shows no toast.
				if ( message != null && message.length() > 0 ) {
					Toast.makeText( Podcast_1602978880_73add6c19b.this, message, Toast.LENGTH_LONG ).show();
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the files on storage
	 * and with what the audio service is playing.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs off the UI thread and returns a Boolean that says whether any cache entry was
		 * changed; onPostExecute redraws the list only when it is true.
		 */
		@Override
		protected final Object doInBackground( Object[] v ) {
			Playlist currentPlaylist = playlist;
			// Copied into a local so the loop keeps one service reference even if onStop clears
			// the field while the task is running.
			final AudioCacheService audioCacheService =
					Podcast_1602978880_73add6c19b.this.audioCacheService;
			boolean modified = false;
			if ( currentPlaylist != null && audioCacheService != null ) {
				// Read once per run; when storage is not available every existence check below
				// counts as missing, so downloaded flags get cleared for the whole list.
				boolean storageAvailable = StorageUtils.isAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();
				// With the audio service present, statuses are also matched against what is
				// playing; the else branch does only the file checks.
				if ( audioService != null ) {
					boolean playlistIsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
					// When another playlist is playing, items are compared against
					// AudioItem.empty() rather than against the service's current item.
					AudioItem playingItem = ( playlistIsPlaying ) ?
							audioService.getCurrentItem() : AudioItem.empty();
					int n = playlist.size();
					// isCancelled is checked on each pass, so cancel(true) in onStop ends the loop
					// early.
					for ( int i = 0; i < n && !isCancelled(); ++i ) {
						AudioItem item = playlist.getItem( i );
						if ( item == null ) {
							continue;
						}
						String uri = item.uri;
						boolean isItemPlaying = item.isSameAs( playingItem );
						if ( audioCacheService.isInCache( uri ) ) {
							// make sure it is still available
							CacheItem cacheItem = audioCacheService.getCacheItem( uri );
							// A flagged-as-downloaded entry whose file has vanished loses the
							// flag; an entry with status DOWNLOADED but no flag gets the flag if
							// the file exists, else falls back to status NONE. Both cases count as
							// a change.
							if ( cacheItem.downloaded ) {
								boolean exists = storageAvailable &&
										cachedFileExists( audioCacheService, cacheItem.fileName );
								if ( !exists ) {
									audioCacheService.setFlag( uri, false );
									modified = true;
								}
							} else if ( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED ) {
								boolean exists = storageAvailable &&
										cachedFileExists( audioCacheService, cacheItem.fileName );
								if ( exists ) {
									audioCacheService.setFlag( uri, true );
								} else {
									audioCacheService.setStatus(
											uri, CacheItem.CacheStatus.NONE
									);
								}
								modified = true;
							}
							CacheItem.CacheStatus status = cacheItem.status;
							// Queued entries start downloading here, but only when downloads are
							// allowed and the item is remote and not a live stream.
							if ( downloadAllowed && status ==
									CacheItem.CacheStatus.QUEUED ) {
								if ( item.isRemote() && !item.type.isLiveStream() ) {
									audioCacheService.download(
											item.uri, false
									);
								}
							} else if ( ( status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING ) &&
									( !playlistIsPlaying || !isItemPlaying ) ) {
								// mark this one stopped
								audioCacheService.setStatus( uri, CacheItem.CacheStatus.STOPPED );
								modified = true;
							}
						}
						// The playing item gets STREAMING or PLAYING from the service, or PAUSED;
						// in any other service state the continue skips marking the run as
						// changed.
						if ( playlistIsPlaying && isItemPlaying ) {
							if ( audioService.isPlaying() ) {
								CacheItem.CacheStatus newStatus = ( audioService.isStreaming() ) ?
										CacheItem.CacheStatus.STREAMING :
										CacheItem.CacheStatus.PLAYING;
								audioCacheService.setStatus( uri, newStatus );
							} else if ( audioService.isPaused() ) {
								audioCacheService.setStatus(
										uri, CacheItem.CacheStatus.PAUSED
								);
							} else {
								continue;
							}
							modified = true;
						}
					}
				} else {
					// Without an audio service, only stored-file consistency is checked; playback
					// statuses are left untouched.
					int n = playlist.size();
					for ( int i = 0; i < n && !isCancelled(); ++i ) {
						AudioItem item = playlist.getItem( i );
						if ( item == null ) {
							continue;
						}
						String uri = item.uri;
						if ( audioCacheService.isInCache( uri ) ) {
							// make sure it is still available
							CacheItem cacheItem = audioCacheService.getCacheItem( uri );
							// A downloaded entry whose file still exists needs nothing, so the
							// loop moves on without counting a change.
							if ( cacheItem.downloaded ) {
								boolean exists = storageAvailable &&
										cachedFileExists( audioCacheService, cacheItem.fileName );
								if ( exists ) {
									continue;
								}
								audioCacheService.setFlag( uri, false );
							} else {
								// Entries that are neither flagged nor in status DOWNLOADED have
								// no file to check.
								if ( cacheItem.status != CacheItem.CacheStatus.DOWNLOADED ) {
									continue;
								}
								boolean exists = storageAvailable &&
										cachedFileExists( audioCacheService, cacheItem.fileName );
								if ( exists ) {
									audioCacheService.setFlag( uri, true );
								} else {
									audioCacheService.setStatus(
											uri, CacheItem.CacheStatus.NONE
									);
								}
							}
							modified = true;
						}
					}
				}
			} else if ( playlist != null ) {
				AudioCacheService service = audioCacheService;
			}
			return modified;
		}

		@Override
		protected final void onPostExecute( Object arg ) {
			// doInBackground always returns a Boolean, so the unboxing here does not meet a null;
			// a cancelled run never redraws.
			Boolean modified = (Boolean) arg;
			if ( !isCancelled() && modified && recyclerView != null ) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each run flips the current-time label between visible and invisible, so the time blinks
	 * while it runs.
	 */
	private Blinker uiUpdater = new Blinker( new Runnable() {

		@Override
		public final void run() {
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility( ( timeVisible ) ? View.VISIBLE : View.INVISIBLE );
				timeVisible = !timeVisible;
			}
		}
	} );

	/**
	 * Updates the seek bar and time label from the service and then reschedules itself every 1000
	 * ms, but only while the service reports it is playing, so it stops by itself on pause or
	 * stop.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if ( audioService == null ) {
				return;
			}
			if ( progressBar == null ) {
				return;
			}
			int progress = audioService.getCurrentPosition();
			// A position of -1 from the service means none is known; the label then shows 0:00.
			if ( progress != -1 ) {
				progressBar.setProgress( progress );
				setCurrentTimeText( formatTime( progress ) );
			} else {
				progressBar.setProgress( progress );
				setCurrentTimeText( "0:00" );
			}
			if ( audioService.isPlaying() ) {
				progressBar.postDelayed( progressRunnable,
						1000L
				);
			}
		}
	};

	/**
	 * Handles the transport and mode buttons by view id; play, pause and stop are sent to the
	 * audio service as intents carrying its own action strings.
	 */
	@Override
	public void onClick( View v ) {
		if ( v != null ) {
			int id = v.getId();
			if ( id == R.id.play ) {

				if ( audioService == null ) {
					return;
				}

				// The service is handed this playlist before the play intent, so the track index
				// in the intent refers to this list; with no playlist, index 0 is sent.
				audioService.setPlaylist( playlist );
				audioService.playerType = 2;
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this, audioService.getClass()
				);
				int trackIndex = ( playlist != null ) ? playlist.getCurrentIndex() : 0;
				intent.putExtra(
						"com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",
						trackIndex
				);
				intent.putExtra(
						"com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE",
						2
				);
				startService( intent );
				getEventName();
				getActivityTitleForAnalytics();

			} else if ( id == R.id.pause ) {

				if ( audioService == null ) {
					return;
				}

				Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this, audioService.getClass()
				);
				startService( intent );

			} else if ( id == R.id.stop ) {

				if ( audioService == null ) {
					return;
				}

				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this, audioService.getClass()
				);
				startService( intent );

			} else if ( id == R.id.prev ) {

				// When the service is playing this playlist, previous is sent to the service;
				// otherwise only the playlist's own position moves back and the list is redrawn,
				// with no playback.
				if ( isPlayingCurrentPlaylist() ) {

					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this, audioService.getClass()
					);
					startService( intent );

				} else {
					if ( playlist != null ) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this, R.string.error_no_playlist, Toast.LENGTH_LONG
						).show();
					}
				}

			} else if ( id == R.id.next ) {

				// Same split as previous: the service skips when it plays this playlist, otherwise
				// the playlist advances with reason MANUAL and nothing plays.
				if ( isPlayingCurrentPlaylist() ) {

					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this, audioService.getClass()
					);
					startService( intent );

				} else {
					if ( playlist != null ) {
						playlist.next( Playlist.AdvanceReason.MANUAL );
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								this, R.string.error_no_playlist, Toast.LENGTH_LONG
						).show();
					}
				}

			} else if ( id == R.id.indicator_shuffle ) {

				// Toggles between SEQUENTIAL and SHUFFLE only; the toast text tells the new state.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode( mode, getString( R.string.audio_shuffle_is_on ) );
				} else {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode( mode, getString( R.string.audio_shuffle_is_off ) );
				}

			} else if ( id == R.id.indicator_repeat ) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
				// the mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = ( playlist != null ) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch ( mode ) {
					case OFF: {
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
								getString( R.string.repeating_current_song ) );
						break;
					}
					case ONE_TRACK: {
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
								getString( R.string.repeating_all_songs ) );
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode( Playlist.RepeatMode.OFF,
								getString( R.string.repeat_is_off ) );
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Builds dialog 2, the track info view, and dialog 3, the indeterminate progress shown while
	 * info is fetched; the fetch itself starts in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;
		switch ( id ) {
			case 2: {
				// Kept in trackInfoView so onPrepareDialog can fill in the texts and
				// onSaveInstanceState can read the scroll position.
				trackInfoView = LayoutInflater.from( this ).inflate(
						R.layout.audio_track_info, null
				);
				dialog = new android.support.v7.app.AlertDialog.Builder(
						this
				).setCancelable(true).setView( trackInfoView ).setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick( DialogInterface dialog, int which ) {
								// Both closing paths clear showingTrackInfo, which
								// onSaveInstanceState stores, so a recreated activity does not
								// reopen a dismissed dialog.
								showingTrackInfo = false;
							}
						}
				).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel( DialogInterface dialog ) {
								showingTrackInfo = false;
							}
						}
				).create();
			}
			break;
			case 3: {
				ProgressDialog progress = new ProgressDialog( this );
				dialog = progress;
				progress.setMessage( getString( R.string.getting_track_info ) );
				progress.setIndeterminate( true );
				progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog(3) builds it anew and onPrepareDialog starts a
						// fresh fetch.
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog( 3 );
						}
					}
				} );
			}
			break;
			default: {
				dialog = super.onCreateDialog( id );
			}
			break;
		}
		return dialog;
	}

	/**
	 * Bind the audio and cache services and register the broadcast receivers.
	 */
	@Override
	public void onStart() {

		// Each bind is guarded by its own binding and bound flags, and each receiver by a null
		// check, so a second onStart without onStop does not bind or register twice.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType( this );

		if ( !audioBound && !audioBinding ) {
			audioBinding = true;
			Intent intent = new Intent(
					"com.ixlerel.dev33120.app971323.audio.action.START",
					null,
					this, AudioService.class
			);
			// The start intent for the audio service carries player type 2, as every play intent
			// in this class does.
			intent.putExtra(
					"com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2
			);
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}

		if ( !cacheBound && !cacheBinding ) {

			cacheBinding = true;
			Intent intent = new Intent(
					"com.ixlerel.dev33120.app971323.AudioCache.action.START",
					null,
					getApplicationContext(), AudioCacheService.class
			);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it and can finish downloads in the background.
			startService( intent );
			bindService(
					intent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
					Context.BIND_IMPORTANT
			);

		} else if ( cacheBound && audioCacheService != null ) {
			audioCacheService.setActiveFile( "audio_cache.dat" );
			audioCacheService.preloadFile(
					"Podcast_1602978880_73add6c19b_cache.dat"
			);
		}

		// All four receivers go through the LocalBroadcastManager obtained in onCreate, so they
		// get only this app's local broadcasts; onStop unregisters them and sets them back to
		// null.
		if ( audioCacheServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED" );
			filter.addAction( "com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED" );
			filter.addAction( "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if ( audioCacheServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(
						audioCacheServiceReceiver, filter
				);
			}
		}

		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED" );
			filter.addAction( "com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.ixlerel.dev33120.app971323.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter
				);
			}
		}

		if ( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, filter
				);
			}
		}

		if ( playlistManagerReceiver == null ) {

			IntentFilter filter = new IntentFilter(
					"com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			filter.addAction(
					"com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			);
			filter.addAction(
					"com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.PlaylistManager.broadcast.PLAYLIST_SAVED"
			);
			filter.addAction(
					"com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			);
			filter.addAction(
					"com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.PlaylistManager.broadcast.ERROR"
			);
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter
				);
			}
		}
	}

	/**
	 * A swatch color of -1 is ignored and the previous toolbar swatch is kept.
	 */
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int swatchSqrdiff ) {
		if ( swatchColor != -1 ) {
			toolbarSwatch = swatchColor;
		}
	}

	/**
	 * Marks that the instance is being recreated; onPause clears the mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list scroll position, playback state and current track to the activity's
	 * preferences every time the activity goes into the background.
	 */
	@Override
	public void onPause() {

		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Cancels a running track info fetch and drops its pending item; the service bindings
	 * themselves are released earlier, in onStop.
	 */
	@Override
	public void onDestroy() {

		if ( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns true for handled items; every case that sets result to false, and unknown ids, are
	 * passed on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result = true;
		int itemId = item.getItemId();
		Intent intent;
		switch ( itemId ) {
			case R.id.stop: {
				if ( audioService == null ) {
					break;
				}
				intent = new Intent(
						audioService.getStopAction(),
						null,
						this, audioService.getClass()
				);
				startService( intent );
				break;
			}
			case R.id.share: {
				// Share text is built from the service when it is active: the listening-to text
				// for the now-playing title, then a space and the item URI. Example: a now-playing
				// text equal to the no-track string is skipped, so the text is only the URI.
				String title = "";
				if ( audioService != null && audioService.isActive() ) {
					String playingText = audioService.getNowPlayingText();
					if ( playingText != null &&
							playingText.length() > 0 &&
							!playingText.equals( getString( R.string.no_track ) ) ) {
						title = getString( R.string.listening_to, playingText );
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ( audioItem != null ) {
						if ( title.length() > 0 ) {
							title += " ";
						}
						title += audioItem.uri;
					}
				} else {
					// Without an active service, the playlist's current item is described with
					// title, artist, album and date instead.
					if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
						AudioItem audioItem = playlist.getCurrentItem();
						title = describeTrack( audioItem );
					}
				}
				// When nothing could be described, the app name fills the listening-to template.
				if ( title.length() == 0 ) {
					title = getString( R.string.listening_to,
							AppUtils.getAppName( this, podcastCategoryId )
					);
				}
				intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, title );
				startActivity( intent );
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expanding, so the reloaded list can scroll
				// back to where the user was.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track: {
				// Opening the current track needs both a playlist and a service playing that same
				// playlist with a current index; anything else only shows a toast.
				if ( playlist == null || audioService == null ) {
					Toast.makeText(
							this, R.string.no_current_track, Toast.LENGTH_LONG
					).show();
					break;
				}
				boolean playlistIsPlaying = playlist.isSamePlaylist(
						audioService.getPlaylist()
				);
				int currentTrack = playlist.getCurrentIndex();
				if ( !playlistIsPlaying || currentTrack == -1 ) {
					Toast.makeText(
							this, R.string.no_current_track, Toast.LENGTH_LONG
					).show();
					break;
				}
				intent = new Intent(
						this, Podcast_1602978880_73add6c19b_Episode.class
				);
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				intent.putExtra( "TRACK_INDEX",
						currentTrack
				);
				// The episode screen takes the playlist from this static slot rather than from the
				// intent, so it must be set before startActivity.
				Podcast_1602978880_73add6c19b_PlaylistManager.setSharedPlaylist(
						playlist
				);
				startActivity( intent );
				break;
			}
			case R.id.preferences: {
				intent = new Intent(
						this, PodcastPreferences.class
				);
				startActivity( intent );
				break;
			}
			case R.id.shuffle_mode_on: {
				// Menu-driven mode changes pass a null message, so no toast appears; with no
				// playlist the item is reported as unhandled.
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				if ( playlist == null ) {
					result = false;
					break;
				}
				setShuffleMode( mode, null );
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				if ( playlist == null ) {
					result = false;
					break;
				}
				setShuffleMode( mode, null );
				break;
			}
			case R.id.repeat_mode_off: {
				if ( playlist == null ) {
					result = false;
					break;
				}
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				break;
			}
			case R.id.repeat_mode_single: {
				if ( playlist == null ) {
					result = false;
					break;
				}
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				break;
			}
			case R.id.repeat_mode_all: {
				if ( playlist == null ) {
					result = false;
					break;
				}
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				break;
			}
			default: {
				result = false;
			}
			break;
		}
		return ( result ) ? result : super.onOptionsItemSelected( item );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState(
				savedInstanceState
		);
	}

	/**
	 * Bundle keys for the track info dialog state written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	// where the user was in the track info view
	int trackInfoScrollY;

	// store the track info dialog UI
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	/**
	 * Holds the URI of the last live stream whose info request failed, set in onError;
	 * isHtmlChanged compares against it so that stream is not fetched again, and it is kept across
	 * recreation.
	 */
	volatile String lastBadHtml;

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String START_PROGRESS_WHEN_ACTION_READY =
			"StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * restore track info if showing
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// The broadcast manager must be set up here, because onStart registers every receiver
		// through it.
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Podcast_1602978880_73add6c19b_activity_title );

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// get our category
		if ( podcastCategoryId == -1 ) {
			podcastCategoryId = AppUtils.getCategoryId( this );
		}

		boolean fetchingTrackInfo = false;
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean(
					SHOWING_TRACK_INFO
			);
			lastBadHtml = savedInstanceState.getString(
					LAST_BAD_7_HTML
			);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable( GETTING_TRACK_INFO );
			// A pending item in the bundle means a fetch was running when the old instance went
			// away; it forces a fresh playlist load below.
			fetchingTrackInfo = ( pendingTrackInfoItem != null );
			trackInfoTitle = savedInstanceState.getString(
					TRACK_INFO_TITLE
			);
			trackInfoAlbum = savedInstanceState.getString(
					TRACK_INFO_ALBUM
			);
			trackInfoArtist = savedInstanceState.getString(
					TRACK_INFO_ARTIST
			);
			trackInfoYear = savedInstanceState.getString(
					TRACK_INFO_YEAR
			);
			trackInfoShoutcast = savedInstanceState.getString(
					TRACK_INFO_SHOUTCAST
			);
			trackInfoDescription = savedInstanceState.getString(
					TRACK_INFO_DESCRIPTION
			);
			trackInfoScrollY = savedInstanceState.getInt(
					TRACK_INFO_SCROLL_Y, 0
			);
			// A restored status text is put back into the title view at once.
			statusText = savedInstanceState.getString( STATUS_TEXT );
			if ( statusText != null ) {
				setStatusText( statusText );
			}
			progressActive = savedInstanceState.getBoolean(
					START_PROGRESS_WHEN_ACTION_READY
			);
			needsRefresh = savedInstanceState.getBoolean(
					NEED_REFRESH_ACTION
			);
			playlistExpandable = savedInstanceState.getBoolean(
					PLAYLIST_IS_EXPANDABLE
			);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if ( intent != null ) {
			// AutoPlayTrack in the launching intent selects which track auto-play starts; -1 means
			// none, so auto-play starts at track 0.
			autoPlayTrack = intent.getIntExtra( AUTO_PLAY_TRACK, -1 );
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		// Auto-play is armed only on a fresh launch that did not come from the notification; a
		// rotation restores from the bundle and never auto-plays.
		autoPlayPending = ( savedInstanceState == null && !fromNotification );

		// load the last playlist state, or the embedded playlist
		if ( !Podcast_1602978880_73add6c19b_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Podcast_1602978880_73add6c19b_track_types,
					R.array.Podcast_1602978880_73add6c19b_track_files
			);
			if ( playlistExpandable ) {
				needsRefresh = true;
				// a saved playlist up to one day old is used as is
				long maxAgeMillis;
				// 86400000 ms is 24 hours; while track info is shown or being fetched, a maximum
				// age of 0 is passed instead.
				if ( showingTrackInfo || fetchingTrackInfo ) {
					maxAgeMillis = 0L;
				} else {
					maxAgeMillis = 86400000L;
				}

				Intent loadIntent = new Intent(
						"com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.PlaylistManager.action.LOAD",
						null,
						this,
						Podcast_1602978880_73add6c19b_PlaylistManager.class );
				loadIntent.putExtra( "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
						"Podcast_1602978880_73add6c19b_playlist.json"
				);
				loadIntent.putExtra( "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis
				);
				startService( loadIntent );

			} else {

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.folder = "Podcast_1602978880_73add6c19b/podcast_playlist_32";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources( this,
						R.array.Podcast_1602978880_73add6c19b_track_files,
						R.array.Podcast_1602978880_73add6c19b_track_titles,
						R.array.Podcast_1602978880_73add6c19b_track_descriptions,
						R.array.Podcast_1602978880_73add6c19b_track_types
				);
				tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.activityClassName =
						"com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b_Episode";
				playlist = tracksBuilder.build();

				// A fixed playlist is ready at once, so the list is filled now instead of waiting
				// for a manager broadcast.
				refreshTrackList();
			}

		} else {
			// The manager is already busy and will broadcast its result; on a fresh launch the
			// expandable flags are computed here, otherwise they came from the bundle.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this,
						R.array.Podcast_1602978880_73add6c19b_track_types,
						R.array.Podcast_1602978880_73add6c19b_track_files
				);
				needsRefresh = playlistExpandable;
			}
			// An expansion already running shows its progress at once; if the menu is not built
			// yet, showRefreshProgress defers it.
			if ( Podcast_1602978880_73add6c19b_PlaylistManager.isExpanding( this ) ) {
				showRefreshProgress();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		findViewById( R.id.contentAdLayout );
		AdManager.loadContentAd();
		Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).
				getDefaultDisplay();
		if ( display != null ) {
			// The current display rotation is recorded once at creation.
			displayRotation = display.getRotation();
		}

	}

	/**
	 * Called when a fetch ends; it clears the task and pending item at once, then on the UI thread
	 * swaps the progress dialog for the info dialog with its scroll reset to the top.
	 */
	void showTrackInfo( final AudioItem item, final StreamMetadata metadata ) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if ( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public final void run() {
					removeDialog( 3 );
					setTrackInfo( item, metadata );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					isHtmlChanged( item.uri );
				}
			} );
		}
	}

	// fills the fields shown by the track info dialog
	private void setTrackInfo( AudioItem item, StreamMetadata metadata ) {
		// Example: title Ep 5 with stream song title Intro gives Ep 5, a blank line, then Intro.
		// The status section lists online or offline, current and unique listeners, peak, max and
		// bitrate, one per line.
		String shoutcast;
		// StreamMetadata.empty() is compared by reference, so passing that instance yields only
		// the item title and an empty status section.
		if ( metadata != null && metadata != StreamMetadata.empty() ) {
			String newLine = System.getProperty(
					"line.separator"
			);
			if ( metadata.getSongTitle().length() > 0 ) {
				trackInfoTitle = item.title + newLine +
						newLine + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			shoutcast = getString(
					( metadata.status != 0 ) ? R.string.metadata_status_online :
							R.string.metadata_status_offline
			);
			shoutcast += newLine;
			shoutcast += getString(
					R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners
			);
			shoutcast += newLine;
			shoutcast += getString(
					R.string.metadata_peak_listeners,
					metadata.peakListeners
			);
			shoutcast += newLine;
			shoutcast += getString(
					R.string.metadata_max_listeners, metadata.maxListeners
			);
			shoutcast += newLine;
			shoutcast += getString(
					R.string.metadata_bitrate, metadata.bitrate
			);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blanked, so onPrepareDialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One listener serves both buttons, and it tells them apart by the button id it receives; a
	 * cancel by back or outside tap goes to cancelListener.
	 */
	void showPermissionRationale( String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener ) {
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton(android.R.string.ok, 
				listener
		).setNegativeButton(android.R.string.cancel,  listener ).setOnCancelListener( cancelListener ).create().show();
	}

	/**
	 * True only for a non-null value that differs from the last failed stream URI; null gives
	 * false.
	 */
	boolean isHtmlChanged( String html ) {
		return html != null && !html.equals( lastBadHtml );
	}

	/**
	 * Resolves a cache file name to its path through the cache service; a null service or a null
	 * or empty name counts as not existing.
	 */
	private boolean cachedFileExists( AudioCacheService audioCacheService, String uri ) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File( audioCacheService.getFilePath( uri ) ).exists();
	}

	private static String formatTime( int millis ) {
		return TimeFormatter.formatMillis( millis );
	}

	// request code for writing settings
	private int permissionRequestCode = -1;
	// the track index to use the next time we request WRITE_EXTERNAL_STORAGE
	private int pendingRingtoneTrack = -1;

	/**
	 * Request codes that map one to one onto the RingtoneManager types in
	 * onRequestPermissionsResult and requestStorageAndSetRingtone.
	 */
	final static int RINGTONE_REQUEST_CODE = 1;
	final static int NOTIFICATION_REQUEST_CODE = 2;
	final static int ALARM_REQUEST_CODE = 3;

	/**
	 * Records the request code and track in fields, so the answer can continue in
	 * onRequestPermissionsResult. When storage write permission is already granted, the sound is
	 * set at once and both fields are reset.
	 */
	private void requestStorageAndSetRingtone( int requestCode, final int index ) {
		permissionRequestCode = requestCode;
		pendingRingtoneTrack = index;
		if ( ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		) !=
				PackageManager.PERMISSION_GRANTED ) {

			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			);
			// The rationale dialog's OK asks for the permission with the stored request code; any
			// other button or a cancel clears the pending operation.
			if ( showRationale ) {
				showPermissionRationale(
						getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick( DialogInterface dialog, int id ) {
								switch ( id ) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(
												Podcast_1602978880_73add6c19b.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestCode
										);
										break;
									}
									// in any other case, abort the set ringtone operation
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										permissionRequestCode = -1;
										pendingRingtoneTrack = -1;
										break;
									}

								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel( DialogInterface dialog ) {
								permissionRequestCode = -1;
								pendingRingtoneTrack = -1;
							}
						}
				);

			} else {
				ActivityCompat.requestPermissions(
						this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode
				);
			}

		} else {
			switch ( requestCode ) {
				case RINGTONE_REQUEST_CODE:
					setAsRingtone( index, RingtoneManager.TYPE_RINGTONE );
					break;
				case NOTIFICATION_REQUEST_CODE:
					setAsRingtone( index, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case ALARM_REQUEST_CODE:
					setAsRingtone( index, RingtoneManager.TYPE_ALARM );
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingRingtoneTrack = -1;
		}
	}

	/**
	 * Handles response from our request for the storage permission.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults
	) {
		// An empty grantResults array, which Android returns when the request is interrupted, or a
		// denial leaves the sound unchanged; the pending state is reset in every case.
		switch ( requestCode ) {
			case RINGTONE_REQUEST_CODE: {
				if ( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone(
							pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE
					);
				}
			}
			break;
			case NOTIFICATION_REQUEST_CODE: {
				if ( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone(
							pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION
					);
				}
			}
			break;
			case ALARM_REQUEST_CODE: {
				if ( grantResults.length > 0
						&& grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone(
							pendingRingtoneTrack, RingtoneManager.TYPE_ALARM
					);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults
				);
				break;
			}
		}
		permissionRequestCode = -1;
		pendingRingtoneTrack = -1;
	}

	/**
	 * Always explains first; OK opens the system write-settings screen for this package with
	 * request code 50, and onActivityResult continues from there.
	 */
	private void requestWriteSettingsAndSetRingtone( final int requestCode, int index ) {

		permissionRequestCode = requestCode;
		pendingRingtoneTrack = index;
		showPermissionRationale(
				getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( DialogInterface dialog, int id ) {
						switch ( id ) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS
								);
								intent.setData( Uri.parse( "package:com.ixlerel.dev33120.app971323" ) );
								startActivityForResult( intent, 50 );
								break;
							// in any other case, abort the set ringtone operation
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingRingtoneTrack = -1;
								break;

						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						permissionRequestCode = -1;
						pendingRingtoneTrack = -1;
					}
				}
		);
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// After the settings screen, a granted permission continues to the storage step with the
		// saved code and track; a refusal clears both.
		if ( requestCode == 50 ) {
			if ( canWriteSettings() ) {
				if ( permissionRequestCode != -1 && pendingRingtoneTrack != -1 ) {
					requestStorageAndSetRingtone(
							permissionRequestCode, pendingRingtoneTrack
					);
				}
			} else {
				permissionRequestCode = -1;
				pendingRingtoneTrack = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Menu item for refreshing the list.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {

		// Items are removed after inflating rather than added, so the menu resource must declare
		// share and refresh.
		MenuInflater mi = getMenuInflater();
		mi.inflate( R.menu.podcast_list_options_menu, menu );
		if ( shareVisible ) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null ) {
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}

		// The refresh item is kept only for expandable playlists; a progress request that came in
		// before the menu existed is shown now.
		if ( needsRefresh ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressActive ) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( mi, menu, true );
	}

	// describe a track with title, artist, album, date
	private String describeTrack( AudioItem item ) {
		// Example: title Ep 5 with artist A, no album and a date gives Ep 5 (A, formatted date)
		// then a space and the URI. Without a title only the URI is used, and the result is always
		// wrapped in the listening-to string.
		String describedTrack = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String artist = item.artist;
				String album = item.album;
				String publishDate = item.date;
				boolean hasArtist = ( artist != null && artist.length() > 0 );
				boolean hasAlbum = ( album != null && album.length() > 0 );
				boolean hasPublishDate = ( publishDate != null && publishDate.length() > 0 );
				if ( hasArtist || hasAlbum || hasPublishDate ) {

					title += " (";
					if ( hasArtist ) {
						title += artist;
						if ( hasAlbum ) {
							title += ", " + album;
						}
						if ( hasPublishDate ) {
							Date date = DateParser.parse( publishDate );
							title += ", " + DateUtils.formatDateTime( this, date.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
						}
					} else if ( hasAlbum ) {
						title += album;
						if ( hasPublishDate ) {
							Date date = DateParser.parse( publishDate );
							title += ", " + DateUtils.formatDateTime( this, date.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
						}
					} else if ( hasPublishDate ) {
						Date date = DateParser.parse( publishDate );
						title += DateUtils.formatDateTime( this, date.getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
					}
					title += ")";
				}
				if ( title.length() > 0 ) {
					title += " ";
				}
				title += item.uri;
				describedTrack = title;
			} else {
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 ) {
					describedTrack = item.uri;
				}
			}
		}
		describedTrack = getString( R.string.listening_to, describedTrack );
		return describedTrack;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( !"com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				"com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals( action );
			}
		}
	}
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * True only when the service is bound and holds a playlist equivalent to this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	/**
	 * A missing telephony manager counts as having phone service; only a reported phone type of
	 * NONE blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE );
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android M, apps did not need this per-app grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) ? Settings
				.System
				.canWrite( this ) : true;
	}

	/**
	 * Checks in order that external storage is mounted, the index is valid, the item is not a live
	 * stream, and, for the ringtone type only, that the device has phone service; then
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsRingtone( int index, int type ) {

		if ( !isExternalStorageMounted() ) {

			String message = getString(
					R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type )
			);
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
			return;
		}

		AudioItem selectedItem = null;
		if ( playlist != null ) {
			if ( playlist.isValidIndex( index ) ) {
				selectedItem = playlist.getItem( index );
			}
			if ( selectedItem != null ) {
				if ( selectedItem.type.isLiveStream() ) {
					String message = getString(
							R.string.unable_to_set_live_stream, getRingtoneTypeName( type )
					);
					Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
					return;
				}
				if ( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE ) {
					Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG ).show();
					return;
				}
				Intent intent = new Intent( this, SetRingtoneService.class );
				intent.putExtra( "com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", selectedItem );
				intent.putExtra( "com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
				intent.putExtra( "com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", type );
				startService( intent );
			} else {
				Toast.makeText(
						this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Only the alarm, notification and ringtone types are accepted; any other value throws, which
	 * the callers here never pass.
	 */
	private String getRingtoneTypeName( int type ) {
		int id;
		switch ( type ) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( id );
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return ( Environment.MEDIA_MOUNTED.equals( state ) );
	}

	/**
	 * One toast is reused so rapid mode taps replace the text instead of queueing toasts.
	 */
	private Toast toast = null;

	/**
	 * Applies the mode to the service and this playlist, then stores its name under REPEAT_MODE
	 * with a synchronous commit. A null or empty message shows no toast.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message ) {
		if ( audioService != null ) {
			audioService.setRepeatMode( mode );
		}
		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getSharedPreferences(
				"com.ixlerel.dev33120.app971323.SoundBoardActivity", MODE_PRIVATE );
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString(
						"REPEAT_MODE", mode.name()
				);
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			if ( message != null && message.length() > 0 ) {
				if ( toast == null ) {
					toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
				}
				if ( toast != null ) {
					toast.setText( message );
					toast.show();
				}
			}
		}
	}

	/**
	 * Applies the play order to the service and this playlist as setRepeatMode does, but stores
	 * nothing. A null or empty message shows no toast.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String message ) {
		if ( audioService != null ) {
			audioService.setShuffleMode( mode );
		}
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
		}
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * The item is taken from the adapter, so with no adapter nothing plays. A stored progress of 0
	 * or more becomes SEEK_TO; example: after a rewind sets progress to 0, playback starts at 0.
	 */
	private void playTrackAt( int trackIndex ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex( trackIndex );
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if ( adapter != null ) {
			audioItem = adapter.getItem( trackIndex );
		}
		if ( audioItem != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.playerType = 2;
			audioService.setActive( true );

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this, audioService.getClass()
			);
			intent.putExtra(
					"com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex
			);
			if ( audioCacheService != null ) {
				int cachedPosition = audioCacheService.getProgress( audioItem.uri );
				if ( cachedPosition >= 0 ) {
					intent.putExtra(
							"com.ixlerel.dev33120.app971323.extra.SEEK_TO", cachedPosition
					);
				}
			}
			startService(
					intent
			);
			// Dropping the view reference makes setStatusText look the title view up again.
			titleView = null;

			// A service that was not bound yet is bound with the same play intent, so its
			// connection callback can run the usual setup.
			if ( !audioBound ) {
				audioBinding = true;
				bindService( intent,
						audioServiceConnection, Context.BIND_AUTO_CREATE
				);
			}
		}
	}

	/**
	 * Each entry's item id is the row index and its group id names the action, which is how
	 * onContextItemSelected finds the row and the action. Without the cache service, only the
	 * share entry can appear.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int index ) {
		if ( playlist != null && playlist.isValidIndex( index ) ) {
			AudioItem item = playlist.getItem( index );
			if ( item != null ) {
				menu.setHeaderTitle( item.title );
			} else {
				menu.setHeaderTitle(
						R.string.audio_context_menu_title
				);
			}
			if ( audioCacheService != null ) {
				// The first branch is for remote items with no cached file (download, cancel,
				// stream); the else branch is for local or downloaded items (play, delete).
				if ( item != null && item.isRemote() && !item.isLocalFile()
						&& !audioCacheService.hasCachedFile( item.uri ) ) {
					if ( cacheMenuEnabled ) {
						CacheItem.CacheStatus status;
						// Downloading is offered only when the item is not already queued,
						// downloading, downloaded or playing; download-and-play is also hidden
						// while it streams.
						boolean canBeCached = audioCacheService != null
								&& ( status = audioCacheService.getStatus( item.uri ) ) != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						if ( canBeCached ) {
							if ( audioCacheService.getStatus( item.uri ) != CacheItem.CacheStatus.STREAMING ) {
								menu.add(
										11, index,
										0, R.string.audio_context_menu_download_and_play
								);
							}
							menu.add(
									12, index,
									0, R.string.audio_context_menu_download
							);
						}
					}
					if ( audioCacheService != null
							&& audioCacheService.getStatus( item.uri ) == CacheItem.CacheStatus.DOWNLOADING ) {
						menu.add(
								13, index,
								0, R.string.audio_context_menu_cancel_download
						);
					}
					CacheItem.CacheStatus status;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canBeStreamed = audioCacheService != null
							&& ( status = audioCacheService.getStatus( item.uri ) ) != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
					if ( canBeStreamed ) {
						menu.add(
								14, index,
								0, R.string.audio_context_menu_stream
						);
					}
					// A row counts as current only when the service plays this same playlist and
					// the row is its current index.
					boolean isCurrentTrack = audioService != null &&
							playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
					if ( isCurrentTrack && audioService.isPlaying() ) {
						menu.add(
								16, index,
								0, R.string.audio_context_menu_pause
						);
					}
					if ( isCurrentTrack && ( audioService.isPlaying() || audioService.isPaused() ) ) {
						menu.add(
								17, index,
								0, R.string.audio_context_menu_stop
						);
						// Rewind appears for the current track once its position is past 0, and
						// for any other track once it has stored progress past 0.
						if ( audioService != null && audioService.getCurrentPosition() > 0 ) {
							menu.add(
									18, index,
									0, R.string.audio_context_menu_rewind
							);
						}
					} else if ( audioCacheService.getProgress( item.uri ) > 0 ) {
						menu.add(
								18, index,
								0, R.string.audio_context_menu_rewind
						);
					}
				} else {
					boolean isCurrentTrack = audioService != null &&
							playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
					// Here the playlist's own playback state decides play, pause and stop, not the
					// service's state.
					AudioService.PlaybackState state = playlist.state;
					if ( !isCurrentTrack || state != AudioService.PlaybackState.Playing ) {
						menu.add(
								15, index,
								0, R.string.audio_context_menu_play
						);
					}
					if ( isCurrentTrack ) {
						if ( state == AudioService.PlaybackState.Playing ||
								state == AudioService.PlaybackState.Preparing ) {
							menu.add(
									16, index,
									0, R.string.audio_context_menu_pause
							);
						}
						if ( state != AudioService.PlaybackState.Stopped ) {
							menu.add(
									17, index,
									0, R.string.audio_context_menu_stop
							);
						}
						if ( audioService != null && audioService.getCurrentPosition() > 0 ) {
							menu.add(
									18, index,
									0, R.string.audio_context_menu_rewind
							);
						}
					} else if ( audioCacheService.getProgress( item.uri ) > 0 ) {
						menu.add(
								18, index,
								0, R.string.audio_context_menu_rewind
						);
					}
					if ( item != null && audioCacheService.hasCachedFile( item.uri ) ) {
						menu.add(
								19, index,
								0, R.string.audio_context_menu_delete
						);
					}
				}
			}
			if ( shareEnabled ) {
				menu.add(
						4, index, 0,
						R.string.audio_context_menu_share
				);
			}
		}
	}

	/**
	 * Reads the row index from the item id and the action from the group id; -1 and unknown groups
	 * go to the base class, and everything else is reported as handled.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		int position = item.getItemId();
		if ( position == -1 ) {
			return super.onContextItemSelected( item );
		}
		int groupId = item.getGroupId();
		// Group 6 stores the item and shows dialog 3, whose onPrepareDialog starts the info fetch.
		if ( groupId == 6 ) {
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem( position );
				if ( audioItem != null ) {
					pendingTrackInfoItem = audioItem;
					showDialog( 3 );
				}
			}
			return true;
		}
		Intent intent;
		switch ( groupId ) {
			case 1: {
				// The write-settings grant comes first when it is missing, and the storage
				// permission step follows it.
				if ( ringtonePermitted ) {
					if ( canWriteSettings() ) {
						requestStorageAndSetRingtone( RINGTONE_REQUEST_CODE, position );
					} else {
						requestWriteSettingsAndSetRingtone( RINGTONE_REQUEST_CODE, position );
					}
				}
				break;
			}
			case 2: {
				if ( notificationPermitted ) {
					if ( canWriteSettings() ) {
						requestStorageAndSetRingtone( NOTIFICATION_REQUEST_CODE, position );
					} else {
						requestWriteSettingsAndSetRingtone( NOTIFICATION_REQUEST_CODE, position );
					}
				}
				break;
			}
			case 3: {
				if ( alarmPermitted ) {
					if ( canWriteSettings() ) {
						requestStorageAndSetRingtone( ALARM_REQUEST_CODE, position );
					} else {
						requestWriteSettingsAndSetRingtone( ALARM_REQUEST_CODE, position );
					}
				}
				break;
			}
			case 4: {
				if ( shareEnabled ) {
					intent = null;
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null ) {
							String text = describeTrack( audioItem );
							if ( text.length() == 0 ) {
								text = getString( R.string.listening_to,
										AppUtils.getAppName( this, podcastCategoryId ) );
							}
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, text );
						} else {
							Toast.makeText( this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG ).show();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if ( intent != null ) {
						startActivity( intent );
					}
				}
				break;
			}
			case 11: {
				// download and play
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
						// Each pending intent gets a new request code, so one made for another
						// track does not replace it; it plays this track once its download
						// finishes.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = createPlayPendingIntent(
								this, playlist, position, audioItem.title, requestCode
						);
						if ( pendingIntent != null ) {
							if ( audioCacheService != null ) {
								audioCacheService.download(
										audioItem.uri, false, true, pendingIntent
								);
							} else {
								// With the cache service unbound, the download goes to it through
								// an intent that carries the autoplay flag and pending intent as
								// extras.
								intent = new Intent(
										"com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class );
								intent.putExtra(
										"com.ixlerel.dev33120.app971323.extra.FROM_URI",
										audioItem.uri
								);
								intent.putExtra(
										"com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true
								);
								intent.putExtra(
										"com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pendingIntent
								);
								startService( intent );
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this, R.string.error_unable_to_start_audio_service, Toast
											.LENGTH_LONG
							).show();
						}
					}
				}
				break;
			}
			case 12: {
				// download
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
						if ( audioCacheService == null ) {
							intent = new Intent(
									"com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class );
							intent.putExtra(
									"com.ixlerel.dev33120.app971323.extra.FROM_URI",
									audioItem.uri
							);
							intent.putExtra(
									"com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false
							);
							startService( intent );
						} else {
							audioCacheService.download(
									audioItem.uri, false
							);
						}
					}
				}
				break;
			}
			case 13: {
				// cancel download
				if ( playlist != null && audioCacheService != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null ) {
						audioCacheService.cancelDownload(
								audioItem.uri
						);
					}
				}
				break;
			}
			case 14:
			case 15: {
				// stream, play
				playTrackAt( position );
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// pause
				if ( audioService != null && playlist != null
						&& playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
					audioService.playerType = 2;
					audioService.setActive( true );
					intent = new Intent(
							audioService.getPauseAction(),
							null,
							this, audioService.getClass()
					);
					startService( intent );
				}
				break;
			}
			case 17: {
				// stop
				if ( audioService != null && playlist != null
						&& playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
					audioService.playerType = 2;
					audioService.setActive( true );
					intent = new Intent(
							audioService.getStopAction(),
							null,
							this, audioService.getClass()
					);
					startService( intent );
				}
				break;
			}
			case 18: {
				// rewind
				if ( audioService != null && playlist != null ) {
					boolean restarted = false;
					// On the playing track it seeks to 0 and clears the stored progress; on any
					// other track only the stored progress is cleared, so the next playTrackAt
					// starts from 0.
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
						audioService.playerType = 2;
						audioService.setActive( true );
						audioService.seekTo( 0 );
						if ( audioCacheService != null ) {
							audioCacheService.setProgress(
									playlist.getUri( position ), 0
							);
						}
						restarted = true;
					} else if ( audioCacheService != null ) {
						audioCacheService.setProgress(
								playlist.getUri( position ), 0
						);
						restarted = true;
					}
					if ( restarted ) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// delete
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null ) {
						// Without a bound cache service, the delete is sent as an intent instead
						// of a direct call.
						if ( audioCacheService == null ) {
							intent = new Intent(
									"com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class );
							intent.putExtra(
									"com.ixlerel.dev33120.app971323.extra.FROM_URI",
									audioItem.uri
							);
							startService( intent );
						} else {
							audioCacheService.deleteCachedFile(
									audioItem.uri
							);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected( item );
			}
		}
		return true;
	}

	/**
	 * A missing stored index scrolls to row 0.
	 */
	protected void restoreListPosition() {
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null ) {
			int listIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( listIndex );
			}
		}
	}

	/**
	 * When no row is fully visible, the index stored is 0. The playlist's state name and current
	 * index are saved along with it when a playlist exists.
	 */
	private void saveListPosition() {
		if ( layoutManager != null ) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION ) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", listIndex );
					if ( playlist != null ) {
						editor.putString(
								"playerState", playlist.state.name()
						);
						editor.putInt(
								"currentTrack", playlist.getCurrentIndex()
						);
					}
					editor.commit();
				}
			}
		}
	}

	private boolean audioBinding;
	private boolean audioBound;
	/**
	 * On connect, a service holding an equivalent non-empty playlist has its instance adopted here
	 * so both share one object; an empty or missing service playlist is replaced by this one. A
	 * service playing some other playlist is left as is.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected( ComponentName className, IBinder binder ) {

			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;

			if ( playlist != null && audioService != null ) {

				Playlist currentPlaylist = audioService.getPlaylist();
				if ( currentPlaylist != null && currentPlaylist.size() != 0 ) {
					if ( playlist.isSamePlaylist( currentPlaylist ) ) {
						// use the service's instance of our playlist
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setActive( true );
						PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist( currentPlaylist );
						}
					}
				} else {
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
					audioService.setActive( true );
				}
				startCacheSync();
				// A track requested by the launching intent wins over the default start at track
				// 0. Both flags are cleared so a later reconnect does not start playback again.
				// As in refreshTrackList, auto-play never interrupts playback.
				boolean canAutoPlay = audioService.isStopped() || ( audioService.isPaused() &&
						!playlist.isSamePlaylist( audioService.getPlaylist() ) );
				if ( autoPlayTrack >= 0 ) {
					if ( canAutoPlay ) {
						playTrackAt( autoPlayTrack );
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if ( autoPlayPending ) {
					if ( canAutoPlay ) {
						playTrackAt( 0 );
					}
					autoPlayPending = false;
				}
			}

			// Rebuilds the menu so goto-current-track visibility reflects the newly bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected( ComponentName arg0 ) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			audioBound = false;
		}
	};
	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Updates the UI for playing audio. Runs in the UI thread.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service plays this screen's playlist.
		 */
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( !isPlayingCurrentPlaylist() ) {
				return;
			}
			if ( "com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals( action ) ) {
				intent.getStringExtra( "com.ixlerel.dev33120.app971323.extra.STATE" );
				intent.getIntExtra(
						"com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0
				);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}

			} else if ( "com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( progressBar == null ) {
					progressBar = (SeekBar) findViewById( R.id.seekbar );
				}
				if ( progressBar != null ) {
					int offset = intent.getIntExtra(
							"com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0
					);
					// The seek bar's maximum is refreshed from the service's duration on each
					// position update before the new offset is applied.
					progressBar.setMax( audioService.getDuration() );
					progressBar.setProgress( offset );
					setCurrentTimeText( formatTime( offset ) );
				}
			} else if ( "com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals( action ) ) {
				return;
			} else if ( "com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals( action ) ) {
				// nothing to do
			} else if ( "com.ixlerel.dev33120.app971323.broadcast.ERROR".equals( action ) ) {
				String errorMessage = intent.getStringExtra( "com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE" );
				if ( errorMessage != null ) {
					// A service error replaces the status text, which is also kept for saved
					// state.
					setStatusText( errorMessage );
				}
			}
		}
	}

	/**
	 * For loading and expanding RSS playlists.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Will need to refresh the UI or load the playlist for the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's shared playlist, keep the current shuffle
		 * mode, reset repeat to OFF, pass the playlist to the service and refresh the list; only
		 * LOADED writes it back to file, and only EXPANDED hides the refresh progress.
		 */
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals( action ) ) {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or one equivalent to the old one, in which case the service is given
				// the new playlist.
				boolean playlistIsPlaying = ( audioService == null ) ? false :
						( audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the replacement, so the shuffle mode carries over from the previous
				// playlist.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Podcast_1602978880_73add6c19b_PlaylistManager.getSharedPlaylist();
				if ( sharedPlaylist != null ) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshTrackList();
					savePlaylistToFile();
					if ( playlistIsPlaying ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ( "com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals( action ) ) {
				// No saved file, or one too old, makes the manager rebuild the playlist by
				// expanding it.
				expandPlaylist();
			} else if ( "com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals( action ) ) {
				boolean playlistIsPlaying = ( audioService == null ) ? false :
						( audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Podcast_1602978880_73add6c19b_PlaylistManager.getSharedPlaylist();
				if ( sharedPlaylist != null ) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshTrackList();
					if ( playlistIsPlaying ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if ( "com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals( action ) ) {
				// nothing to do
			} else if ( "com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.PlaylistManager.broadcast.ERROR"
					.equals( action ) ) {
				String status = intent.getStringExtra(
						"com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS"
				);
				if ( status != null ) {
					// valueOf throws IllegalArgumentException for a status name outside
					// PlaylistStatus; only ERROR_EXPANDING acts, by ending the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(
							status
					);
					switch ( playlistStatus ) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's current track
	 * when the service was playing an equivalent playlist.
	 */
	private void syncServicePlaylist( Playlist newPlaylist ) {
		// Callers have already stored the new list in the playlist field, so the comparison below
		// is between the service's list and the new one. A service list that is not equal and not
		// the same playlist returns early, and the service keeps its own.
		if ( audioService != null && newPlaylist != null ) {
			Playlist serviceList = audioService.getPlaylist();
			if ( serviceList != null ) {
				Playlist.prepare();
				if ( !serviceList.equals( playlist ) ) {
					if ( !serviceList.isSamePlaylist( newPlaylist ) ) {
						return;
					}
					// find the current track -- by item or URI -- and set it as current
					int currentTrack = serviceList.getCurrentIndex();
					// The service's current index is trusted only when its item still matches the
					// service's current item. Otherwise the new list is searched for that item,
					// then for its URI; example: the item at 4 moved to 6 gives index 6.
					if ( currentTrack == -1 ||
							!AudioItem.areSame(
									serviceList.getItem( currentTrack ),
									audioService.getCurrentItem()
							) ) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if ( serviceItem != null ) {
							currentTrack = newPlaylist.indexOf( serviceItem );
							if ( currentTrack == -1 ) {
								currentTrack = newPlaylist.indexOfUri(
										serviceItem.uri
								);
							}
						} else {
							currentTrack = -1;
						}
					}
					if ( newPlaylist.isValidIndex( currentTrack ) ) {
						newPlaylist.setCurrentIndex( currentTrack );
					}
				}
				// The new list takes the service's playback state, so rows show what is really
				// playing.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 2;
		}
	}

	/**
	 * Always returns podcast_event.
	 */
	private static String getEventName() {
		String event = "Podcast";
		return event.toLowerCase() + "_event";
	}

	/**
	 * When the refresh item does not exist yet, progressActive records the request;
	 * onCreateOptionsMenu shows it later and it survives recreation through the bundle.
	 */
	private void showRefreshProgress() {
		boolean pending;
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			pending = false;
		} else {
			pending = true;
		}
		progressActive = pending;
	}

	private void hideRefreshProgress() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView(
					refreshMenuItem
			);
		}
		progressActive = false;
	}

	/**
	 * Each call starts a new task and overwrites the field, so onStop cancels only the latest one;
	 * AsyncTask.execute runs tasks one after another on the default serial executor.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if ( cacheSyncTask != null ) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Update the list. Called by the playlist broadcast receiver and on creation.
	 */
	private void refreshTrackList() {
		// Makes the adapter on the first call, with the cache service if bound, and later only
		// swaps in the playlist and cache, so row views stay attached.
		if ( recyclerView == null ) {
			return;
		}
		if ( recyclerView.getAdapter() == null ) {

			recyclerView.setAdapter( new PlaylistAdapter( this,
					this,
					this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast_1602978880_73add6c19b
			) );
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
				if ( audioCacheService != null ) {
					adapter.setCache( audioCacheService );
				}
			}
		}

		restoreListPosition();
		// Auto-play here mirrors the service connection, so it fires from whichever of the two
		// happens second; it never interrupts playback of this playlist. Example: AutoPlayTrack 3
		// with the service stopped plays track 3, then both flags are cleared.
		if ( playlist != null &&
				audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean playlistIsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() &&
						!playlistIsPlaying )
					) {
					playTrackAt( autoPlayTrack );
				}
				autoPlayTrack = -1;
			} else {
				if ( !autoPlayPending ) {
					return;
				}
				boolean playlistIsPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() &&
						!playlistIsPlaying )
					) {
					playTrackAt( 0 );
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Takes the shuffle mode from the playlist first, then from the service, and falls back to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode s = null;
		if ( s == null ) {
			if ( playlist != null ) {
				s = playlist.shuffleMode;
			} else if ( audioService != null ) {
				s = audioService.getShuffleMode();
			} else {
				s = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return s;
	}

	/**
	 * Expandable playlists are saved unless the manager is already saving or expanding. The sync
	 * is cancelled before the services are unbound, and the cache is detached from the adapter and
	 * a save is requested while the cache reference is still set.
	 */
	@Override
	public void onStop() {

		super.onStop();
		if ( playlistExpandable && !Podcast_1602978880_73add6c19b_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylistToFile();
		}

		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		if ( audioBound ) {
			unbindService( audioServiceConnection );
			audioBound = false;
			audioBinding = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( adapter != null ) {
			adapter.setCache( (CacheSnapshot) null );
		}
		AudioCacheService.requestSave(
				this, audioCacheService
		);

		if ( cacheBound ) {
			unbindService( cacheServiceConnection );
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		if ( audioCacheServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(
					audioCacheServiceReceiver
			);
			audioCacheServiceReceiver = null;
		}

		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver
			);
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(
					setRingtoneReceiver
			);
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver(
					playlistManagerReceiver
			);
			playlistManagerReceiver = null;
		}
		// These views are looked up again when next needed.
		titleView = null;
		progressBar = null;
		hideRefreshProgress();
	}

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Ask the playlist manager to expand the playlist.
	 */
	private void expandPlaylist() {
		// Seeds the shared playlist with folder, source and modes only; the manager fills in
		// tracks from the resource ids and, because of SAVE_AFTER_EXPANDING, saves the result to
		// the JSON file.
		Intent intent = new Intent(
				"com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast_1602978880_73add6c19b_PlaylistManager.class );
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.folder = "Podcast_1602978880_73add6c19b/podcast_playlist_32";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName =
				"com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b_Episode";
		Podcast_1602978880_73add6c19b_PlaylistManager.setSharedPlaylist( builder.build() );
		intent.putExtra( "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1602978880_73add6c19b_track_files
		);
		intent.putExtra( "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1602978880_73add6c19b_track_titles
		);
		intent.putExtra( "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1602978880_73add6c19b_track_descriptions
		);
		intent.putExtra( "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1602978880_73add6c19b_track_types
		);
		intent.putExtra( "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
				"Podcast_1602978880_73add6c19b_playlist.json"
		);
		intent.putExtra( "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);
		startService( intent );
		// The progress ends on the EXPANDED broadcast or on an ERROR_EXPANDING status.
		showRefreshProgress();
	}

	/**
	 * The manager reads the playlist to save from the static shared slot, so it is set just before
	 * the SAVE intent.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent(
				"com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast_1602978880_73add6c19b_PlaylistManager.class );
		intent.putExtra( "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
				"Podcast_1602978880_73add6c19b_playlist.json"
		);
		Podcast_1602978880_73add6c19b_PlaylistManager.setSharedPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Go-to-current-track shows only while the service plays this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem currentTrackItem = menu.findItem( R.id.goto_current_track );
		if ( currentTrackItem != null ) {
			boolean visible = false;
			if ( playlist != null && audioService != null ) {
				boolean playlistIsPlaying = playlist.isSamePlaylist(
						audioService.getPlaylist()
				);
				int currentTrack = playlist.getCurrentIndex();
				if ( playlistIsPlaying && currentTrack != -1 ) {
					visible = true;
				}
			}
			currentTrackItem.setVisible( visible );
		}
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Prepare dialogs for display. Any information updated before display goes here.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		// For dialog 2, each section is shown only when its text is non-empty. For dialog 3, the
		// fetch that fits the item is started here, because this runs on every showDialog(3).
		super.onPrepareDialog(
				id, dialog
		);
		switch ( id ) {
			case 2: // SHOW TRACK INFO
				if ( showingTrackInfo ) {
					if ( trackInfoView == null ) {
						return;
					}
					TextView textView = (TextView)
							trackInfoView.findViewById( R.id.title_text );
					if ( textView != null ) {
						textView.setText( ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) ?
								trackInfoTitle : getString( R.string.track_has_no_title ) );
					}
					View view = trackInfoView.findViewById( R.id.artist_heading );
					View artistLine = trackInfoView.findViewById( R.id.artist_line );
					TextView artistText = (TextView)
							trackInfoView.findViewById( R.id.artist_text );
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
						if ( view != null ) {
							view.setVisibility( View.VISIBLE );
						}
						if ( artistLine != null )
							artistLine.setVisibility( View.VISIBLE );
						if ( artistText != null ) {
							artistText.setText(
									trackInfoArtist
							);
							artistText.setVisibility( View.VISIBLE );
						}
					} else {
						if ( view != null ) {
							view.setVisibility( View.GONE );
						}
						if ( artistLine != null )
							artistLine.setVisibility( View.GONE );
						if ( artistText != null ) {
							artistText.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.album_heading );
					View albumLine = trackInfoView.findViewById( R.id.album_line );
					TextView albumText = (TextView)
							trackInfoView.findViewById( R.id.album_text );
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
						if ( view != null ) {
							view.setVisibility( View.VISIBLE );
						}
						if ( albumLine != null )
							albumLine.setVisibility( View.VISIBLE );
						if ( albumText != null ) {
							albumText.setText(
									trackInfoAlbum
							);
							albumText.setVisibility( View.VISIBLE );
						}
					} else {
						if ( view != null ) {
							view.setVisibility( View.GONE );
						}
						if ( albumLine != null )
							albumLine.setVisibility( View.GONE );
						if ( albumText != null ) {
							albumText.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.year_heading );
					View yearLine = trackInfoView.findViewById( R.id.year_line );
					TextView yearText = (TextView)
							trackInfoView.findViewById( R.id.year_text );
					if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
						if ( view != null ) {
							view.setVisibility( View.VISIBLE );
						}
						if ( yearLine != null )
							yearLine.setVisibility( View.VISIBLE );
						if ( yearText != null ) {
							yearText.setText(
									trackInfoYear
							);
							yearText.setVisibility( View.VISIBLE );
						}
					} else {
						if ( view != null ) {
							view.setVisibility( View.GONE );
						}
						if ( yearLine != null )
							yearLine.setVisibility( View.GONE );
						if ( yearText != null ) {
							yearText.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.shoutcast_heading );
					View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
					TextView shoutcastText = (TextView)
							trackInfoView.findViewById( R.id.shoutcast_text );
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
						if ( view != null ) {
							view.setVisibility( View.VISIBLE );
						}
						if ( shoutcastLine != null )
							shoutcastLine.setVisibility( View.VISIBLE );
						if ( shoutcastText != null ) {
							shoutcastText.setText(
									trackInfoShoutcast
							);
							shoutcastText.setVisibility( View.VISIBLE );
						}
					} else {
						if ( view != null ) {
							view.setVisibility( View.GONE );
						}
						if ( shoutcastLine != null )
							shoutcastLine.setVisibility( View.GONE );
						if ( shoutcastText != null ) {
							shoutcastText.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.description_heading );
					View descriptionLine = trackInfoView.findViewById( R.id.description_line );
					TextView descriptionText = (TextView)
							trackInfoView.findViewById( R.id.description_text );
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
						if ( view != null ) {
							view.setVisibility( View.VISIBLE );
						}
						if ( descriptionLine != null )
							descriptionLine.setVisibility( View.VISIBLE );
						if ( descriptionText != null ) {
							descriptionText.setText(
									trackInfoDescription
							);
							descriptionText.setVisibility( View.VISIBLE );
							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById( R.id.scrollview );
							if ( scrollView != null ) {
								// Posted so the scroll is applied after the dialog has laid out
								// its text.
								scrollView.post(
										new Runnable() {
											@Override
											public final void run() {
												scrollView.scrollTo( 0, trackInfoScrollY );
											}
										}
								);
							}
						}
					} else {
						if ( view != null ) {
							view.setVisibility( View.GONE );
						}
						if ( descriptionLine != null )
							descriptionLine.setVisibility( View.GONE );
						if ( descriptionText != null ) {
							descriptionText.setVisibility( View.GONE );
						}
					}
				}
				break;
			case 3: // TRACK INFO REQUESTED
				final AudioItem item = pendingTrackInfoItem;
				if ( item == null ) {
					// Removing the dialog is posted rather than done inside its own prepare call.
					if ( handler != null ) {
						handler.post( new Runnable() {
							@Override
							public final void run() {
								removeDialog( 3 );
							}
						} );
					}
					return;
				}
				if ( item.type.isLiveStream() ) {
					// A live stream whose info failed before gets empty metadata at once instead
					// of another request.
					if ( !isHtmlChanged( item.uri ) ) {
						// this stream's status page did not give usable metadata before
						showTrackInfo( item, StreamMetadata.empty() );
						return;
					}
					pendingTrackInfoItem = item;
					InfoCallback streamCallback = new InfoCallback() {
						@Override
						public void onMetadata( StreamMetadata metadata ) {
							showTrackInfo( item, metadata );
						}

						@Override
						public void onError( String html, int code ) {
							// Records the stream's URI so isHtmlChanged blocks a repeat request.
							lastBadHtml = item.uri;
							showTrackInfo( item, StreamMetadata.empty() );
						}
					};
					StreamInfoTask task = new StreamInfoTask( streamCallback );
					trackInfoTask = task;
					task.execute( new String[] { item.uri } );
					return;
				}
				pendingTrackInfoItem = item;
				InfoCallback callback = new InfoCallback() {
					@Override
					public void onMetadata( StreamMetadata metadata ) {
						showTrackInfo( item, metadata );
					}

					@Override
					public void onTrackInfo( TrackInfo info ) {
						new Podcast_1602978880_73add6c19b_TrackInfoCallback( Podcast_1602978880_73add6c19b.this, item ).onTrackInfo( info );
					}
				};
				// Bundled assets are read through a file descriptor opened from the playlist
				// folder plus the item URI, with no slash when there is no folder.
				if ( item.isAsset() ) {
					AssetInfoTask task = new AssetInfoTask( callback );
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = ( folder != null && !"".equals( folder ) ) ? folder + "/" + uri : uri;
						task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
					} catch ( IOException e ) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if ( handler != null ) {
							handler.post(
									new Runnable() {
										@Override
										public final void run() {
											showTrackInfo( item, StreamMetadata.empty() );
										}
									}
							);
						}
					}
					return;
				}
				// Remaining items are fetched from their URI.
				UrlInfoTask task = new UrlInfoTask( callback );
				trackInfoTask = task;
				task.execute(
						new String[] { item.uri }
				);
				break;
			default:
				break;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Podcast_1602978880_73add6c19b_activity_title );
	}

	/**
	 * The pending item is saved only while a fetch is running; the scroll offset is read from the
	 * live dialog view, and every other field is written as is.
	 */
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState ) {

		super.onSaveInstanceState(
				savedInstanceState
		);

		if ( pendingTrackInfoItem != null ) {
			savedInstanceState.putParcelable( GETTING_TRACK_INFO, pendingTrackInfoItem );
		}

		savedInstanceState.putString(
				LAST_BAD_7_HTML, lastBadHtml
		);
		savedInstanceState.putBoolean(
				SHOWING_TRACK_INFO, showingTrackInfo
		);

		if ( showingTrackInfo && trackInfoView != null ) {
			View view = trackInfoView.findViewById( R.id.scrollview );
			if ( view != null ) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(
						TRACK_INFO_SCROLL_Y, trackInfoScrollY
				);
			}
		}

		savedInstanceState.putString(
				TRACK_INFO_TITLE, trackInfoTitle
		);
		savedInstanceState.putString(
				TRACK_INFO_ALBUM, trackInfoAlbum
		);
		savedInstanceState.putString(
				TRACK_INFO_ARTIST, trackInfoArtist
		);
		savedInstanceState.putString(
				TRACK_INFO_YEAR, trackInfoYear
		);
		savedInstanceState.putString(
				TRACK_INFO_SHOUTCAST, trackInfoShoutcast
		);
		savedInstanceState.putString(
				TRACK_INFO_DESCRIPTION, trackInfoDescription
		);

		savedInstanceState.putBoolean(
				START_PROGRESS_WHEN_ACTION_READY, progressActive
		);
		savedInstanceState.putBoolean(
				NEED_REFRESH_ACTION, needsRefresh
		);

		savedInstanceState.putBoolean(
				PLAYLIST_IS_EXPANDABLE, playlistExpandable
		);

		savedInstanceState.putString(
				STATUS_TEXT, statusText
		);
	}

	/**
	 * The ad manager's restart hook is called only for expandable playlists.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();
		if ( playlistExpandable ) {
			AdManager.onActivityRestart();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	/**
	 * Asks the static parent checker whether the parent is reachable, passing the theme name
	 * material.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(
				this, "material"
		);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById( R.id.contentAdLayout );
		AdManager.loadContentAd();
	}

	private static boolean cacheMenuEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	int podcastCategoryId = -1;
	private int toolbarSwatch;

	/**
	 * Negative indexes are ignored. The shared playlist is set before the episode screen opens,
	 * which happens after any ad through the intent runnable.
	 */
	@Override
	public final void onEpisodeClick( int index ) {

		if ( index < 0 ) {
			return;
		}

		Intent intent = new Intent(
				this, Podcast_1602978880_73add6c19b_Episode.class
		);
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.putExtra( "TRACK_INDEX", index );
		Podcast_1602978880_73add6c19b_PlaylistManager.setSharedPlaylist( playlist );
		AdManager.runAfterAd(
				this,
				new IntentRunnable(
						this, intent
				)
		);
	}

	/**
	 * Uses the given request code with flags 0; extras are not compared when Android matches
	 * pending intents, so distinct codes keep one track's intent from replacing another's.
	 */
	static PendingIntent createPlayPendingIntent(
			Context context,
			Playlist playlist,
			int trackIndex,
			String title,
			int requestCode
	) {
		return PendingIntent.getService(
				context,
				requestCode, buildPlayIntent( context, playlist, trackIndex, title ), 0
		);
	}

	/**
	 * Besides track, player type, playlist id and title, the play intent carries the manager's
	 * action prefix and a pending load intent for the playlist JSON file, so the service can
	 * reload the playlist without this activity.
	 */
	private static Intent buildPlayIntent(
			Context context,
			Playlist playlist,
			int trackIndex,
			String title
	) {
		Intent intent = new Intent(
				"com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context, AudioService.class );
		intent.putExtra(
				"com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex
		);
		intent.putExtra(
				"com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2
		);
		if ( playlist != null ) {
			intent.putExtra(
					"com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id
			);
		}
		intent.putExtra(
				"com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1602978880_73add6c19b_PlaylistManager.getActionPrefix()
		);
		if ( title != null && !title.isEmpty() ) {
			intent.putExtra(
					"com.ixlerel.dev33120.app971323.extra.TITLE", title
			);
		}
		Intent loadIntent = Podcast_1602978880_73add6c19b_PlaylistManager.createLoadIntent(
				context, "Podcast_1602978880_73add6c19b_playlist.json"
		);
		intent.putExtra(
				"com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService( context, RequestCodes.next(), loadIntent, 0 )
		);
		return intent;
	}

	// track info dialog content
	View trackInfoView;

	/**
	 * The text is kept for onSaveInstanceState even when the title view cannot be found.
	 */
	private void setStatusText( String text ) {
		statusText = text;
		if ( titleView == null ) {
			titleView = (TextView) findViewById( R.id.track_title );
		}
		if ( titleView != null ) {
			titleView.setText( text );
		}
	}

	/**
	 * The view is found lazily on first use and reused after that.
	 */
	private void setCurrentTimeText( String text ) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( text );
		}
	}
}
