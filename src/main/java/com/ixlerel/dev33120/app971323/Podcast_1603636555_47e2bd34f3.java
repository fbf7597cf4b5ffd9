/*
 * Shows a podcast episode list and drives playback, downloads and track details through two bound
 * services. The playlist is either built at once from resource arrays or requested from the
 * playlist manager service, whose broadcasts later install it through PlaylistManagerReceiver.
 * onStart binds the audio and cache services and registers four local receivers, and onStop undoes
 * all of it, so the fields audioService, cacheService and the receivers are only usable between
 * those calls. Context menu, options menu and button clicks become service intents or direct
 * service calls. Track details and ringtone setting are multi-step flows held together by fields:
 * trackInfoItem and trackInfoTask for details, pendingRequestCode and pendingTrackIndex across
 * permission prompts.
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
 * Activity that implements the list adapter's click and context-menu callbacks itself, so the
 * adapter built in setupRecyclerAdapter calls straight back into onEpisodeClick and
 * onCreateItemContextMenu.
 */
public class Podcast_1603636555_47e2bd34f3 
	extends AndromoActivity
	implements
		View.OnClickListener, 
	    PlaylistAdapter.EpisodeClickListener, 
	    PlaylistAdapter.ContextMenuListener 
{

	/**
	 * Wraps the play intent in a service PendingIntent with flags 0. Extras do not make two
	 * PendingIntents different, so callers pass a fresh code from RequestCodes.next() to keep each
	 * track's intent separate from earlier ones.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
    	return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }
    
    /**
     * Builds a PLAY intent aimed at AudioService with the track index and player type 2. The
     * playlist id is added only for a non-null playlist, and the title only when it is non-empty.
     * A nested PendingIntent for loading the saved playlist JSON travels with it under
     * PLAYLIST_LOAD_INTENT.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
    	Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
		if (playlist != null) intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1603636555_47e2bd34f3_PlaylistManager.getActionPrefix());
		if ((title != null) && (! title.isEmpty())) intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", title);
		Intent playlistIntent = 
				Podcast_1603636555_47e2bd34f3_PlaylistManager.createLoadIntent(
						context, 
						"Podcast_1603636555_47e2bd34f3_playlist.json");
		// A new request code on each call, so this load PendingIntent is never matched to one made
		// for another play intent.
		PendingIntent playlistPendingIntent = 
        		PendingIntent.getService(
        				context, 
        				RequestCodes.next(), 
        				playlistIntent, 
        				0);
		intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);	
		return intent;
    }
    
    /**
     * Supplies the layout that onCreate and the lazy lookups search by id: recycler, track_title,
     * time_current and seekbar.
     */
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	setToolbarTitle(R.string.Podcast_1603636555_47e2bd34f3_activity_title);
    	recyclerView = (RecyclerView) findViewById(R.id.recycler);
    	recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);
    	// themeColor starts at -1, so the category id is read only once per instance. It is later
    	// passed to AppUtils.getAppName for the share fallback text.
    	if (themeColor == -1) {
    		themeColor = AppUtils.getCategoryId(this);
    	}
    	boolean trackInfoPending;
    	// A saved bundle means the activity is being recreated, for example after rotation, so the
    	// track-info dialog state, status text and refresh flags are brought back under the same
    	// keys onSaveInstanceState wrote.
    	if (savedInstanceState != null) {
    		trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
    		showingTrackInfo = trackInfoPending;
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
    		// An item that was still fetching details when state was saved also counts as pending
    		// track info. This forces a max age of zero for the playlist load below.
    		if (trackInfoItem != null) {
    			trackInfoPending = true;
    		}
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
    		// The status text is re-applied at once; setStatusText looks up the title view lazily.
    		if (statusText != null) {
    			setStatusText(statusText);
    		}
    		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		wasPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	else {
    		trackInfoPending = false;
    	}
    	// An AutoPlayTrack extra of -1, or no intent at all, means no explicit track.
    	// setupRecyclerAdapter and the audio connection consume this value later.
    	Intent intent = getIntent();
    	boolean fromNotification;
    	if (intent != null) {
    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    		fromNotification = intent.getBooleanExtra("fromNotification", false);
    	}
    	else {
    		fromNotification = false;
    	}
    	// Autoplay of the first track is armed only on a fresh launch that did not come from a
    	// notification. A rotation (non-null bundle) or a notification tap leaves it false.
    	autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);
    	// When the manager is already loading, no second load is started. Its result will arrive
    	// later as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
    	if (!Podcast_1603636555_47e2bd34f3_PlaylistManager.isLoading(this)) {
    		// The outcome of Playlist.isExpandable, computed from the track types and files
    		// arrays, picks between asking the manager service and building the playlist here.
    		wasPlaylistExpandable = Playlist.isExpandable(this,
    				R.array.Podcast_1603636555_47e2bd34f3_track_types,
    				R.array.Podcast_1603636555_47e2bd34f3_track_files);
    		// needRefreshAction keeps the refresh item in the options menu. The LOAD request
    		// carries the JSON file name and a maximum age, and its answer comes back to
    		// PlaylistManagerReceiver.
    		if (wasPlaylistExpandable) {
    			needRefreshAction = true;
    			// A stored playlist younger than a day is reused unless track info is being restored
    			long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
    			Intent loadIntent = new Intent(
    					"com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3.PlaylistManager.action.LOAD", null, this, 
    					Podcast_1603636555_47e2bd34f3_PlaylistManager.class);
    			loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1603636555_47e2bd34f3_playlist.json");
    			loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    			startService(loadIntent);
    		}
    		else {
    			// Non-expandable case: the playlist is built synchronously from the four resource
    			// arrays, with repeat forced OFF and shuffle taken from getShuffleMode(). At this
    			// point that is SEQUENTIAL unless a playlist or service is already set.
    			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    			builder.id = "Podcast_1603636555_47e2bd34f3/podcast_playlist_24";
    			Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
    					R.array.Podcast_1603636555_47e2bd34f3_track_files,
    					R.array.Podcast_1603636555_47e2bd34f3_track_titles,
    					R.array.Podcast_1603636555_47e2bd34f3_track_descriptions,
    					R.array.Podcast_1603636555_47e2bd34f3_track_types);
    			resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
    			resourceBuilder.shuffleMode = getShuffleMode();
    			resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
    			// Class name of the episode screen, stored on the playlist as activityClassName.
    			resourceBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3_Episode";
    			playlist = resourceBuilder.build();
    			// Called here because the playlist exists now. On the manager path, the receiver
    			// calls it once the playlist arrives.
    			setupRecyclerAdapter();
    		}
    	}
    	else {
    		// Without saved state the flags are computed fresh. With saved state they keep the
    		// restored values.
    		if (savedInstanceState == null) {
    			needRefreshAction = wasPlaylistExpandable = Playlist.isExpandable(this,
    					R.array.Podcast_1603636555_47e2bd34f3_track_types,
    					R.array.Podcast_1603636555_47e2bd34f3_track_files);
    		}
    		// If an expansion is in progress, the refresh spinner is shown again.
    		// startRefreshAnimation defers it via startProgressWhenReady when the menu item does
    		// not exist yet.
    		if (Podcast_1603636555_47e2bd34f3_PlaylistManager.isExpanding(this)) {
    			startRefreshAnimation();
    		}
    	}
    	// Hardware volume keys adjust the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	findViewById(R.id.contentAdLayout);
    	AdManager.loadContentAd();
    	// The display can be null, in which case initialRotation stays -1.
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
    		initialRotation = display.getRotation();
    	}
    }
    
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1603636555_47e2bd34f3_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the share text as title, then an optional bracket of album, artist and short date,
	 * then the uri. Example: title "Ep 1", no album, artist "A", date parseable, uri "u" gives "Ep
	 * 1 (A, <date>) u", which is then inserted into R.string.listening_to. Without a usable title
	 * only the uri is used. A null item gives an empty string inside the format.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			nowPlaying = item.title;
			boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
			boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
			boolean hasDate = (item.date != null) && (item.date.length() > 0);
			if (hasAlbum || hasArtist || hasDate) {
				nowPlaying += " (";
				if (hasAlbum) {
					nowPlaying += item.album;
					if (hasArtist) {
						nowPlaying += ", ";
						nowPlaying += item.artist;
					}
					if (hasDate) {
						nowPlaying += ", ";
						// DateParser.parse output is used straight for getTime(), so the date
						// string must be one it can parse.
						Date itemDate = DateParser.parse(item.date);
						nowPlaying += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				else {
					if (hasArtist) {
						nowPlaying += item.artist;
						if (hasDate) {
							nowPlaying += ", ";
							Date itemDate = DateParser.parse(item.date);
							nowPlaying += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else {
						if (hasDate) {
							Date itemDate = DateParser.parse(item.date);
							nowPlaying += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
				}
				nowPlaying += ")";
			}
			// Within this branch the text already holds the title, so a space always separates it
			// from the uri.
			if (nowPlaying.length() > 0) nowPlaying += " ";
			nowPlaying += item.uri;
		}
		else {
			String uri = (item != null) ? item.uri : "";
			if ((uri != null) && (uri.length() > 0)) {
				nowPlaying = item.uri;
			}
		} 
		return getString(
				R.string.listening_to, 
				nowPlaying);
	}
	
	/**
	 * Second permission step for setting a sound: external storage write access. requestCode 1, 2
	 * and 3 mean ringtone, notification and alarm. The request code and track are stored first,
	 * because with a missing permission the work resumes later in onRequestPermissionsResult.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the explanation dialog comes first. Only
			// its OK button leads to the actual request, which uses the stored pendingRequestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Negative, any other button and cancel all clear the pending pair
								// to -1, so a later permission result finds nothing to resume.
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Podcast_1603636555_47e2bd34f3.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						};
				DialogInterface.OnCancelListener onCancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						};
				showPermissionDialog(message, onClickListener, onCancelListener);
			}
			else {
				// No rationale needed: the request is sent directly, and its answer arrives in
				// onRequestPermissionsResult with the same code.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Permission already held: the sound is applied now and the pending pair is cleared at
			// once.
			switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
    /**
     * Menu items built in onCreateItemContextMenu carry the track position as item id and the
     * action as group id. An item id of -1 is not one of those and goes to the superclass, as do
     * unknown groups via default. Handled groups return true even when their guards stopped the
     * action.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId();
		if (pos == -1) return super.onContextItemSelected(item);
		int grp = item.getGroupId();
		switch (grp) {
		case 1 : // set as ringtone
			// Groups 1 to 3 act only when their matching pending flag is true. Write-settings
			// permission is checked first, and if it is missing the system settings screen is
			// requested before the storage permission step.
			if (ringtoneSetPending) {
				if (canWriteSettings()) {
					setSoundWithPermission(1, pos); 
				}
				else {
					requestWriteSettingsPermission(1, pos);
				}
			}
			break;
		case 2 : // set as notification sound
			if (notificationSetPending) {	
				if (canWriteSettings()) {
					setSoundWithPermission(2, pos);
				}
				else {
					requestWriteSettingsPermission(2, pos);
				}
			}
			break;
		case 3 : // set as alarm
			if (alarmSetPending) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, pos);
				}
				else {
					requestWriteSettingsPermission(3, pos);
				}
			}
			break;
		// The share text comes from getNowPlayingText for the chosen row. An empty result falls
		// back to the listening text with the app name. A null playlist or item shows an error
		// toast instead of sending.
		case 4 : // share
			if (showShareOption) {
				int msgResId = 0;
				String nowPlaying = "";
				String title = "";
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						nowPlaying = getNowPlayingText(audioItem);
						if (nowPlaying.length() == 0) {
							String appName = AppUtils.getAppName(this, themeColor);
							title = getString(
									R.string.listening_to,
									appName);
					    	nowPlaying = title;
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
					}
					else {
						msgResId = R.string.error_could_not_get_selected_item;
					}
				}
				else {
					msgResId = R.string.error_no_playlist;
				}
				if (msgResId != 0) {
					Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
				}
				else {
					if (intent != null) startActivity(intent);
				}
			}
			break;
		// Only records the item and opens the progress dialog. The detail fetch itself starts in
		// onPrepareDialog for DIALOG_TRACK_INFO_PROGRESS_ID.
		case 6 : // track info
			AudioItem audioItem = null;
			if (playlist != null) {
				audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
				}	
			}
			break;
		case 11 : // download and play
			if (playlist != null) {
	 			AudioItem audioItem1 = playlist.getItem(pos);
	 			// Only remote items that are not live streams can be downloaded. The same guard is
	 			// used for plain download in group 12.
	 			if ((audioItem1 != null) && (audioItem1.isRemote()) && (!audioItem1.type.isLiveStream())) {
	 				// Fresh request code so this play PendingIntent does not reuse extras from an
	 				// earlier track's intent.
	 				int reqCode = RequestCodes.next();
	 				PendingIntent playIntent = 
	 						getPlayPendingIntent(
	 								this, 
							        	playlist, 
							        	pos, 
							        	audioItem1.title, 
							        	reqCode);
	 				if (playIntent != null) {
		 				// When the cache service is bound it is called directly. Otherwise a
		 				// DOWNLOAD intent with the same uri, autoplay flag and play PendingIntent
		 				// starts the service, so the request works either way.
		 				if (cacheService != null) {
		 					cacheService.download(
		 						audioItem1.uri, 
								false, 
								true, 
								playIntent);
		 				}
		 				else {
		 					Intent downloadIntent = new Intent(
		 							"com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
		 							AudioCacheService.class);
		 					downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem1.uri);
		 					downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
		 					downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", playIntent);
		 					startService(downloadIntent);
		 				}
		 				getAnalyticsEventName();
		 				getActivityTitleForAnalytics();
	 				}
	 				else {
	 					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show(); 
	 				}
	 			}
	 		}
			break;
		case 12 : // download menu item
			if (playlist != null) {
	 			AudioItem audioItem1 = playlist.getItem(pos);
	 			if ((audioItem1 != null) && (audioItem1.isRemote()) && (!audioItem1.type.isLiveStream())) {
	 				if (cacheService != null) {
	 					cacheService.download(
	 							audioItem1.uri, 
	 							false);
	 				}
	 				else {
	 					Intent downloadIntent = new Intent(
	 							"com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
	 							AudioCacheService.class);
	 					downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem1.uri);
	 					downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
	 					startService(downloadIntent);
	 				}
	 			}
	 		}
			break;
		case 13 : // cancel download menu item
			// Cancelling needs the bound cache service; unlike download and delete, there is no
			// intent path here.
			if ((playlist != null) && (cacheService != null)) {
	 			AudioItem audioItem1 = playlist.getItem(pos);
	 			if (audioItem1 != null) {
	 				cacheService.cancelDownload(audioItem1.uri);
	 			}
	 		}
			break;
		case 14 : // stream menu item
		// Stream and play share one path: playTrack sets the index, hands the playlist to the
		// service and resumes from any saved position.
		case 15 : // play menu item
			playTrack(pos);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16 : // pause menu item
			// Pause and stop act only when the service holds this same playlist and the row is its
			// current track, so these menu entries cannot touch another screen's playback.
			if ((audioService != null) && (playlist != null)) {
	 			boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	 			if (currentPlaylistPlaying && (playlist.isCurrentIndex(pos))) {
	 				audioService.playerType = 2;
	 		 		audioService.setActive(true);
	 				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	 				startService(intent);
	 			}
	 		}
			break;
		case 17 : // stop menu item
			if ((audioService != null) && (playlist != null)) {
	 			boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	 			if (currentPlaylistPlaying && (playlist.isCurrentIndex(pos))) {
		 			audioService.playerType = 2;
		 			audioService.setActive(true);
		 			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		 			startService(intent);
	 			}
	 		}
			break;
		case 18 : // rewind
			if ((audioService != null) && (playlist != null)) {
				boolean rewinded = false;
	 			boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	 			// Rewind on the active track seeks the player to 0 and also resets the saved
	 			// progress. On any other track only the saved progress is reset, which needs the
	 			// cache service. The list is redrawn only when something was reset.
	 			if (currentPlaylistPlaying && (playlist.isCurrentIndex(pos))) {
		 			audioService.playerType = 2;
		 			audioService.setActive(true);
		 			audioService.seekTo(0);
		 			if (cacheService != null) {
		 				cacheService.setProgress(playlist.getUri(pos), 0);
		 			}
		 			rewinded = true;
	 			}
	 			else if (cacheService != null) {
	 				cacheService.setProgress(playlist.getUri(pos), 0);
	 				rewinded = true;
	 			}
				if (rewinded) {
					RecyclerView.Adapter adapter = 
							recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();		
				}
	 		}
			break;
		case 19 : // delete cached file
			// Delete works with or without a bound cache service: a direct call when bound,
			// otherwise a DELETE intent naming the uri.
			if (playlist != null) {
	 			AudioItem audioItem1 = playlist.getItem(pos);
	 			if (audioItem1 != null) {
	 				if (cacheService != null) {
	 					cacheService.deleteCachedFile(audioItem1.uri);
	 				}
	 				else {
	 					Intent deleteIntent = new Intent(
	 							"com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), 
	 							AudioCacheService.class);
	 					deleteIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem1.uri);
	 					startService(deleteIntent);
	 				}
	 			}
	 		}
			break;
		default :
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Managed-dialog factory: the activity calls this once per id and keeps the dialog until
	 * removeDialog, while onPrepareDialog runs on every show. The detail dialog's view is kept in
	 * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO_ID : 
			trackInfoView = 
			LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both OK and cancel clear showingTrackInfo, so a closed dialog is not saved
					// as showing and its scroll offset is no longer captured.
					Podcast_1603636555_47e2bd34f3.this.showingTrackInfo = false;
				}
			})
	    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Podcast_1603636555_47e2bd34f3.this.showingTrackInfo = false;
				}
			})
			.create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS_ID : 
			dialog = new ProgressDialog(this);
			ProgressDialog pd = (ProgressDialog)dialog;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and removes the dialog, so
			// the next showDialog builds it again and onPrepareDialog starts a new fetch. With no
			// task running, the dialog is left in place.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true); 
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
					}
				}
			});
			break;
		default : 
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share action is kept as an always-visible toolbar icon when showShareAction is true, and
	 * removed otherwise. The refresh item is kept only when needRefreshAction is true.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem !=null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem !=null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			// refreshMenuItem is what start/stopRefreshAnimation expand and collapse. A spinner
			// requested before the menu existed (startProgressWhenReady) is started now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Finishes through the superclass overload that also receives the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Reloads the content ad when the superclass signals a delayed ad load, as onCreate does once
	 * at start.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}
	
	@Override
	public void onDestroy() {
		// The running detail fetch is cancelled and the item and service references are dropped
		// before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.refresh:
			// Refresh saves the list position first, because setupRecyclerAdapter restores it
			// after the expanded playlist is installed.
			saveScrollPosition();
			expandPlaylist(); 
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Shuffle and repeat menu choices need a playlist. They pass a null message, so no toast
		// is shown for them.
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null) {
				setShuffleMode(shuffleMode, null);
				handled = true;
			}
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				setShuffleMode(shuffleMode, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		// Stop is reported handled even when the service is not bound.
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.share:
			String nowPlaying = "";
			String title = "";
			// While the service is active, the share text is its now-playing text, unless that
			// equals the no_track string, followed by the current item's uri. Otherwise the text
			// comes from this playlist's current item, if any. Empty text falls back to the app
			// name.
			if ((audioService != null)  && (audioService.isActive())) {
				title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && (! title.equals(getString(R.string.no_track)))) {
					nowPlaying = getString(
						R.string.listening_to,
						title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += audioItem.uri;
				}
			}
			else {
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
			}
			
			if (nowPlaying.length() == 0) {
				String appName = AppUtils.getAppName(this, themeColor);
				title = getString(
						R.string.listening_to,
						appName);
				nowPlaying = title;
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			handled = true;
			break; 
   		// Opens the episode screen for the current track only when the service holds this playlist
   		// and a current index exists. The playlist goes through the manager's static setter
   		// because the intent carries just the index. Otherwise a toast is shown, and the item
   		// still counts as handled.
   		case R.id.goto_current_track:
   			boolean gotCurrentTrack = false;
   			if ((playlist != null) && (audioService != null)) {
   				boolean currentPlaylistPlaying =  playlist.isSamePlaylist(audioService.getPlaylist());
	   			int currentTrack = playlist.getCurrentIndex();
   				if (currentPlaylistPlaying && (currentTrack != -1)) {
   					Intent showTrackIntent = new Intent(this, Podcast_1603636555_47e2bd34f3_Episode.class);
   					showTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   					showTrackIntent.putExtra("TRACK_INDEX", currentTrack);
   					Podcast_1603636555_47e2bd34f3_PlaylistManager.setCurrentPlaylist(playlist);
   					startActivity(showTrackIntent);
   		       		handled = true;
   		       		gotCurrentTrack = true;
   				}
   			}
   			if (! gotCurrentTrack) {
   				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();	
   				handled = true;
   			}
   			break;
   		case R.id.preferences:
			Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);
			handled = true;
   			break;
		}

	    if (!handled) {
	            return super.onOptionsItemSelected(item);
	    }

	    return true;
	}
	
	/**
	 * The list position is saved each time the screen is paused, and the retain flag set in
	 * onRetainCustomNonConfigurationInstance is cleared.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}
	
	/**
	 * Runs on each show of a managed dialog. For the detail dialog it fills the view from the
	 * trackInfo fields. For the progress dialog it starts the fetch for trackInfoItem.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO_ID : 
			// Skipped unless showingTrackInfo is set and the view exists. A missing title shows
			// track_has_no_title.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = 
						(TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = getString(R.string.track_has_no_title);
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title = trackInfoTitle;
					}
					textView.setText(title);
				}
				
				View artistHeadingView = 
						trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = 
						trackInfoView.findViewById(R.id.artist_line);
				textView = 
						(TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream status, description) toggles
				// its heading, divider and text together. A null or empty value hides all three
				// with GONE, so no empty heading is left.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View albumHeadingView = 
						trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = 
						trackInfoView.findViewById(R.id.album_line);
				textView = 
						(TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View yearHeadingView = 
						trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = 
						trackInfoView.findViewById(R.id.year_line);
				textView = 
						(TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeadingView = 
						trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = 
						trackInfoView.findViewById(R.id.shoutcast_line);
				textView = 
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeadingView = 
						trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = 
						trackInfoView.findViewById(R.id.description_line);
				textView = 
						(TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll offset is applied in a posted runnable, because the
						// ScrollView has no content height until layout has run. trackInfoScrollY
						// is 0 for a new dialog and the saved offset after recreation.
						final ScrollView scrollView =
		    					(ScrollView) trackInfoView.findViewById(R.id.scrollview);
		    			if (scrollView != null) {
		    				scrollView.post(new Runnable() {
		    			        public void run() {
		    			        	scrollView.scrollTo(0, trackInfoScrollY);
		    			        }
		    			    });
		    			}
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_TRACK_INFO_PROGRESS_ID : 
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Live streams use StreamInfoTask unless their uri equals lastBadHtml. In that
				// case showTrackInfo runs at once with StreamMetadata.empty(), so only the title
				// and description are filled.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						final AudioItem trackInfoItemF = audioItem;
						InfoCallback callback = new InfoCallback() {
							@Override
							public void onMetadata(
									StreamMetadata streamMetadata) {
								showTrackInfo(trackInfoItemF, streamMetadata);
							}
							@Override
							public void onError(String errorMessage, int errorCode) {	
								trackInfoTask = null;
								trackInfoItem = null;
								// Error callbacks clear the task and item, then post to the
								// handler. It was created with the activity, so removing the
								// dialog and showing the toast run on the main thread. An empty
								// message falls back to error_metadata, and the item's uri is
								// appended.
								if (handler != null) handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
										String message = errorMessage;
										if ((message == null) || (message.length() == 0)) {
											message = getString(R.string.error_metadata); 
										}
										message += " (Item - " + (trackInfoItemF != null ? trackInfoItemF.uri : "") + ")";
										Toast.makeText(Podcast_1603636555_47e2bd34f3.this, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {audioItem.uri});
					}
					else {
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				}
				else {
					trackInfoItem = audioItem;
					final AudioItem trackInfoItemF = audioItem;
					InfoCallback callback = new InfoCallback() {
						@Override
						public void onTrackInfo(
								TrackInfo info) {
							// Non-live details go to a separate callback object built with this
							// activity and the item.
							new Podcast_1603636555_47e2bd34f3_TrackInfoCallback(Podcast_1603636555_47e2bd34f3.this, trackInfoItemF).onTrackInfo(info);
						}
						@Override
						public void onError(String errorMessage, int errorCode) {	
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
									String message = errorMessage;
									if ((message == null) || (message.length() == 0)) {
										message = getString(R.string.error_metadata); 
									}
									message += " (Item - " + (trackInfoItemF != null ? trackInfoItemF.uri : "") + ")";
									Toast.makeText(Podcast_1603636555_47e2bd34f3.this, message, Toast.LENGTH_LONG).show();
								}
							});
						}
					};
					// Bundled assets are opened from the playlist folder when one is set. For
					// example, folder "audio" and uri "ep.mp3" open "audio/ep.mp3", and an empty
					// or null folder opens "ep.mp3". An IOException from openFd is reported like a
					// fetch error.
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String folder = playlist != null ? playlist.folder : null;
							String file = ((folder != null) && (!"".equals(folder)))
									? folder + "/" + audioItem.uri : audioItem.uri;
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(file)});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);	
									Toast.makeText(Podcast_1603636555_47e2bd34f3.this, R.string.error_metadata, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					else {
						// Items that are neither live streams nor assets are read from their uri
						// by UrlInfoTask.
						UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
						trackInfoTask = urlInfoTask;
						urlInfoTask.execute(new String[] {audioItem.uri});
					}
				}
			}
			else {
				// No item to fetch, for example after the fetch was cancelled: the progress dialog
				// is removed and an error toast is shown.
				if (handler != null) handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);	
						Toast.makeText(Podcast_1603636555_47e2bd34f3.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		}
	}
	
	/**
	 * goto_current_track is shown only under the same condition its handler checks: the service
	 * holds this playlist and a current index exists.
	 */
	public boolean onPrepareOptionsMenu (Menu menu) {
		boolean gotCurrentTrack = false;
		
		MenuItem gotoCurrentTrackItem =
				menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null) {
			if (playlist != null) {
				if (audioService != null) {
		   			boolean currentPlaylistPlaying =  
		   					playlist.isSamePlaylist(audioService.getPlaylist());
		   			int currentTrack = playlist.getCurrentIndex();
		   			if (currentPlaylistPlaying && (currentTrack != -1)) {
		   				gotCurrentTrack = true;
		   			}
				}
			}
   			gotoCurrentTrackItem.setVisible(gotCurrentTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Codes 1 to 3 match those passed by setSoundWithPermission. An empty grantResults, which
		// comes back when the request is interrupted, does nothing. The pending pair is cleared
		// whatever the code, including codes passed to the superclass.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	protected void onRestart() {
		super.onRestart();
		// The ad manager is told about a restart only for the expandable-playlist case.
		if (wasPlaylistExpandable) {
			AdManager.onActivityRestart();
		}
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks that the activity is being kept across a configuration change. onPause clears the flag
	 * again.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Keys mirror those read in onCreate. GettingTrackInfo is written only when a fetch is in
	 * progress. The dialog's scroll offset is captured only while it is showing and its ScrollView
	 * exists; otherwise the last stored value is saved.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		savedInstanceState.putBoolean("PlaylistIsExpandable", wasPlaylistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	public void onStart() {
		super.onStart();
		
		// The player type preference is read again on each start, so changes made in the
		// preferences screen apply when returning.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Two flags prevent a second bind while the first is still connecting. audioConnection
		// sets audioServiceBound, and onStop clears both.
		if ((! audioServiceBound) && (! audioServiceBinding)) {
			audioServiceBinding = true;	
			Intent audioServiceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		// If it is still bound from before, only its active file and preload are set again.
		if ((! cacheServiceBound) && (! cacheServiceStarted)) {
			cacheServiceStarted = true;	
			Intent cacheServiceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheConnection, 
					Context.BIND_AUTO_CREATE | 
					Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound) {
			if (cacheService != null) {
				cacheService.setActiveFile("audio_cache.dat");
				cacheService.preloadFile("Podcast_1603636555_47e2bd34f3_cache.dat");
			} 
		}
		
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and sets the field back to null, keeping registrations paired across start/stop
		// cycles.
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		// Playlist manager broadcasts carry this screen's own action prefix, so only its manager's
		// results are received.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = 
					new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}
	
	public void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on every stop unless the manager is already saving.
		if (wasPlaylistExpandable && (!Podcast_1603636555_47e2bd34f3_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null; 
		}
		
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		
		// The adapter gets no cache while stopped, because cacheService is set to null a few lines
		// later.
		PlaylistAdapter adapter = 
				(PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheSnapshot)null);
		}
		
		// The save request is made while cacheService still refers to the bound service, before
		// unbinding clears it.
		AudioCacheService.requestSave(this, cacheService);
		
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			cacheService = null;
		}
		
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropped views are looked up again lazily by setStatusText and the position broadcast.
		trackTitleView = null;
		seekBar = null;
		
		// The refresh spinner is collapsed on stop; PlaylistManagerReceiver is gone, so no
		// EXPANDED broadcast will stop it.
		stopRefreshAnimation();
	}
	
	/**
	 * Can be called from a fetch callback off the main thread. The task fields are cleared at
	 * once, and the dialog swap is posted to the handler. Resetting trackInfoScrollY makes a new
	 * dialog start at the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
				setTrackInfo(audioItem, streamMetadata);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO_ID);
				isNewHtml(audioItem.uri);
			}
		});
	}
	
	/**
	 * With real metadata, the title gets two line separators and the song title, for example
	 * "Live" and "Song" give "Live", a blank line, then "Song". A status block of five lines
	 * follows. Metadata is compared by reference with StreamMetadata.empty(). Artist, album and
	 * year are set empty, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
		if ((streamMetadata != null) && (streamMetadata != StreamMetadata.empty())) {
			String separator = System.getProperty("line.separator");
			if (streamMetadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + separator + separator + streamMetadata.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}
			// A non-zero status picks the online text, and zero picks offline.
			trackInfoShoutcast = getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
			trackInfoShoutcast += getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + separator;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + separator;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + separator;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, streamMetadata.bitrate);
		}
		else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = ""; 
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	
	/**
	 * Both buttons share one click listener, which tells OK from cancel by the which argument. A
	 * separate listener handles back or outside-touch cancel.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		android.support.v7.app.AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Return from the system write-settings screen. If writing is now allowed and a sound request
	 * is pending, it moves on to the storage-permission step. Otherwise the pending pair is
	 * cleared.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case CAN_WRITE_SETTINGS_REQUEST_CODE: {
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onClick(View view) { 
		if (view != null) { 
			int vId = view.getId(); 
			// Play hands this playlist to the service and starts at its current index, or 0 when
			// there is no playlist.
			if ((vId == R.id.play)) { 
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} 
			else if ((vId == R.id.pause)) { 
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} 
			else if ((vId == R.id.stop)) { 
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} 
			else if ((vId == R.id.prev)) { 
				// While the service plays another playlist or none, previous and next only move
				// this playlist's cursor and redraw the list. Otherwise the service gets the
				// action. The service branch runs only when isCurrentPlaylistPlaying has found
				// audioService non-null.
				if (!isCurrentPlaylistPlaying()) {
					if (playlist != null) {
						playlist.previous();
		   				RecyclerView.Adapter adapter = 
		   						recyclerView.getAdapter();
		   				if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
		 				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
					}
				}
				else {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} 
			else if ((vId == R.id.next)) { 
				if (!isCurrentPlaylistPlaying()) {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
		   				RecyclerView.Adapter adapter = 
		   						recyclerView.getAdapter();
		   				if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
		 				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
					}
				}
				else {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if ((vId == R.id.indicator_shuffle)) { 
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on
				// getShuffleMode's current answer.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
				else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if ((vId == R.id.indicator_repeat)) { 
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a playlist
				// the mode counts as OFF, so the first tap picks ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	
	protected void onToolbarSwatchReady(int swatchRgb, int swatchBodyTextColor) {
		// -1 means no swatch colour, in which case the previous toolbarColor is kept.
		if (swatchRgb != -1) toolbarColor = swatchRgb;
	}
	
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The text is stored for onSaveInstanceState before the view is touched, so it survives even
	 * when track_title is absent. The view lookup is cached until onStop or playTrack clears it.
	 */
	private void setStatusText(String text) { 
        statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}
	
	/**
	 * Applies the mode to the service and the playlist, then commits it synchronously to shared
	 * preferences under REPEAT_MODE. A single toast is reused, so quick taps replace its text
	 * instead of queueing new toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = 
				getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}
	
	/**
	 * The play order is applied to the service and to the playlist, as setRepeatMode does with
	 * the repeat mode. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}
	
	/**
	 * The playlist's index is set first, but the item is read from the adapter. Playback starts
	 * only when the adapter has that item and the service is bound. A saved cache progress of 0 or
	 * more becomes SEEK_TO, so the track resumes where it stopped.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		AudioItem audioItem = null;
		PlaylistAdapter adapter = 
				(PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = 
				adapter.getItem(trackIndex);
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = 
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				int pausedPosition = cacheService.getProgress(audioItem.uri);
				if (pausedPosition >= 0) intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", pausedPosition);
			}
			startService(intent);
			// The title view reference is dropped so the next setStatusText looks it up again.
			trackTitleView = null;
			// When the service is not bound yet, the same play intent is used to bind, and
			// audioConnection completes the hookup.
			if (! audioServiceBound) {
				audioServiceBinding = true;	
				bindService(intent, audioConnection,  Context.BIND_AUTO_CREATE);
			}	
		}
	}
	
	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and for ringtones a phone-capable device. Each failure shows its own toast. Only
	 * then is SetRingtoneService started with the item, the playlist folder and the sound type.
	 */
	private void setRingtone(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = 
						playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Live stream tracks not supported for setting ringtones
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if ((!isPhoneDevice()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						// Wifi only device does not support setting ringtones
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}		
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Accepts only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}
		return getString(stringId);
	}
	
	/**
	 * Looks up the time view once and caches it; nothing is set when the layout lacks
	 * time_current.
	 */
	private void setCurrentTimeText(String text) { 
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}
	
	private static String formatTime(int position) {
		return TimeFormatter.formatMillis(position);
	}
	
	/**
	 * Tests only that the service holds this same playlist, not whether audio is actually playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean currentPlaylistPlaying =
				((audioService != null) && (playlist != null) && 
						(playlist.isSamePlaylist(audioService.getPlaylist())));
		return currentPlaylistPlaying;
	}
	
	/**
	 * A device whose phone type is PHONE_TYPE_NONE counts as not a phone. A missing
	 * TelephonyManager is treated as a phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	  	return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * First permission step for setting a sound. The request is stored, then a dialog explains it.
	 * OK opens the system write-settings screen for this package, and its result returns to
	 * onActivityResult with CAN_WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
							startActivityForResult(intent, CAN_WRITE_SETTINGS_REQUEST_CODE);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
		DialogInterface.OnCancelListener onCancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
		showPermissionDialog(message, onClickListener, onCancelListener);
	}
	
	/**
	 * Below API 23 the permission is granted at install, so true is returned without asking
	 * Settings.System.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * True for any non-null url other than lastBadHtml. A null url counts as not new.
	 */
	private boolean isNewHtml(String url) {
		return ((url != null) && (!url.equals(lastBadHtml)));
	}
	
	/**
	 * The file name is resolved to a path by the cache service. Null or empty names and an unbound
	 * service give false before any file check.
	 */
	private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	private static boolean isExternalStorageMounted() {
		return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Constant answers for this screen: no player controls, no now-playing text, a track list, and
	 * no timing.
	 */
	private static boolean hasPlayerControls() {
		return false;
	}
	
	private static boolean hasNowPlayingText() {
		return false;
	}
	
	private static boolean hasTrackList() {
		return true;
	}
	
	private static boolean isTimingEnabled() {
		return false;
	}
	
	/**
	 * Fixed OFF. PlaylistManagerReceiver applies it to every loaded or expanded playlist.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Gives "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * Scrolls to the first row saved by saveScrollPosition, or to row 0 when nothing was saved.
	 * getPreferences uses a file private to this activity.
	 */
	private void restoreScrollPosition() {
		SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
        if (savedValues != null) {
			int index = savedValues.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// No fully visible row gives -1, which is stored as 0. The playlist's state name and
			// current index are saved alongside.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
	        if (savedValues != null) {
	        	SharedPreferences.Editor editor = savedValues.edit();
	        	if (editor != null) {
	        		editor.putInt("listIndex", index);
	        		if (playlist != null) {
	        			editor.putString("playerState", playlist.state.name());
	        			editor.putInt("currentTrack", playlist.getCurrentIndex());
	        		}
	        		editor.commit();
			    }
			}
		}
	}
	
	/**
	 * Negative positions are ignored. The intent carries only the index, and the playlist is
	 * handed over through the manager's static setter. The episode screen opens once AdManager
	 * runs the intent after its ad step.
	 */
	@Override
	public final void onEpisodeClick(int pos) {
		if (pos < 0) return;
		Intent intent = new Intent(this, Podcast_1603636555_47e2bd34f3_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", pos);
		Podcast_1603636555_47e2bd34f3_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.runAfterAd(this,
			new IntentRunnable(this, intent));
	}

	/**
	 * Builds the row menu with group ids that onContextItemSelected switches on, and the row
	 * position as each item id. Playback and cache entries appear only while the cache service is
	 * bound. Share is added whenever showShareOption is true.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if ((playlist != null) && (playlist.isValidIndex(pos))) {
			AudioItem audioItem = 
					playlist.getItem(pos); 
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
	 			boolean currentPlaylistPlaying =
			 					((audioService != null) && 
			 							(playlist.isSamePlaylist(audioService.getPlaylist())));
	 			// First case: a remote, non-local item with no cached file. Download entries
	 			// depend on its cache status, and pause, stop and rewind depend on the service's
	 			// player state.
	 			if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.isLocalFile()) && (!cacheService.hasCachedFile(audioItem.uri))) {
		 			if (downloadMenuEnabled) {
		 				CacheItem.CacheStatus downloadStatus = cacheService.getStatus(audioItem.uri);
		 				// Download entries are offered only while the status is not QUEUED,
		 				// DOWNLOADING, DOWNLOADED or PLAYING. Download-and-play is also left out
		 				// while the item is STREAMING.
		 				boolean enabled = 
		 						(downloadStatus != CacheItem.CacheStatus.QUEUED) &&
		 						(downloadStatus != CacheItem.CacheStatus.DOWNLOADING) &&
		 						(downloadStatus != CacheItem.CacheStatus.DOWNLOADED) &&
		 						(downloadStatus != CacheItem.CacheStatus.PLAYING);
		 				if (enabled) {
		 					boolean streaming = 
		 							(cacheService.getStatus(audioItem.uri) 
		 										== CacheItem.CacheStatus.STREAMING);
		 					if (!streaming) {
				 				menu.add(11, pos, Menu.NONE, R.string.audio_context_menu_download_and_play);
		 					}
			 				menu.add(12, pos, Menu.NONE, R.string.audio_context_menu_download);
		 				}
		 			}
		 			if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, pos, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
		 			CacheItem.CacheStatus streamStatus = cacheService.getStatus(audioItem.uri);
		 			boolean canStream = 
		 					(streamStatus != CacheItem.CacheStatus.STREAMING) &&
		 					(streamStatus != CacheItem.CacheStatus.DOWNLOADING) &&
		 					(streamStatus != CacheItem.CacheStatus.DOWNLOADED) &&
		 					(streamStatus != CacheItem.CacheStatus.PLAYING);
		 			if (canStream) {
						menu.add(14, pos, Menu.NONE, R.string.audio_context_menu_stream);
					}
		 			boolean showPauseStop = 
		 					(currentPlaylistPlaying && (playlist.isCurrentIndex(pos)));
		 			// showPauseStop requires the service to hold this playlist with this row
		 			// current. That guard also ensures audioService is non-null before isPlaying
		 			// is called.
		 			if (showPauseStop && audioService.isPlaying()) {
		 				menu.add(16, pos, Menu.NONE, R.string.audio_context_menu_pause);
		 			}
		 			if (showPauseStop && (audioService.isPlaying() || audioService.isPaused())) {
		 				menu.add(17, pos, Menu.NONE, R.string.audio_context_menu_stop);
		 				if ((audioService != null) && 
		 						(audioService.getCurrentPosition() > 0)) { 
		 					menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
		 				}
		 			}
		 			else if (cacheService.getProgress(audioItem.uri) > 0) {
		 				menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
		 			}
	 			}
	 			else {
		 			// Second case: local or already cached items use the playlist's own playback
		 			// state. Play is offered unless this row is active and Playing. Pause needs
		 			// Playing or Preparing, and stop is offered for any state except Stopped.
		 			boolean isActivePlaying = (currentPlaylistPlaying && playlist.isCurrentIndex(pos));
		 			AudioService.PlaybackState playbackState = playlist.state;
		 			if ((!isActivePlaying) || (playbackState != AudioService.PlaybackState.Playing)) {
		 				menu.add(15, pos, Menu.NONE, R.string.audio_context_menu_play);
		 			}
		 			if (isActivePlaying) {
		 				if ((playbackState == AudioService.PlaybackState.Playing) || 
		 						(playbackState == AudioService.PlaybackState.Preparing)) {
		 					menu.add(16, pos, Menu.NONE, R.string.audio_context_menu_pause);
		 				}
		 				if (playbackState != AudioService.PlaybackState.Stopped) {
		 					menu.add(17, pos, Menu.NONE, R.string.audio_context_menu_stop);
		 				}
		 				if ((audioService != null) && 
		 						(audioService.getCurrentPosition() > 0)) { 
		 					menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
		 				}
		 			}
		 			else if (cacheService.getProgress(audioItem.uri) > 0) {
		 				menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
		 			}
		 			// Delete appears only when the cache service reports a stored file for the
		 			// uri.
		 			if ((audioItem != null) && cacheService.hasCachedFile(audioItem.uri)) {
						menu.add(19, pos, Menu.NONE, R.string.audio_context_menu_delete);
		 			}
	 			}
	 		}
			if (showShareOption) {
				menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
			}	
		}
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
    			    R.array.activity_000_classes); 
	}
	
	@Override
	protected boolean isParentReachable() {
		// Parent reachability is decided by the shared static checker with the "material"
		// argument.
		return parentChecker.isReachable(this, 
				"material");
    }
	
	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
	 * started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {  
	    public void onReceive(Context context, Intent intent) {  
	        String action = intent.getAction();
	        if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	
	        }
	        else if ("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action)) {
	        		
		    }
	    }  
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {  
	    public void onReceive(Context context, Intent intent) {  
	        String action = intent.getAction();
	        // Every audio broadcast is ignored unless the service holds this playlist.
	        boolean currentPlaylistPlaying = isCurrentPlaylistPlaying();
	        if (currentPlaylistPlaying) {
	        	if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
		        	String state = 
		        			intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
		        	int playerType =
		        			intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
		        	RecyclerView.Adapter adapter = 
		   					recyclerView.getAdapter();
		   			if (adapter != null) adapter.notifyDataSetChanged();
	        	}
	        	else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
		        	// The seek bar is looked up lazily and cached. Its maximum is taken from the
		        	// service's duration on each update, so a new track's length applies at once.
		        	// The position extra defaults to 0.
		        	if (seekBar == null) {
			        	seekBar = (SeekBar) findViewById(R.id.seekbar);
		        	}
		        	if (seekBar != null) {
			        	int seekPosition = 
			        			intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
			        	seekBar.setMax(audioService.getDuration());
			        	seekBar.setProgress(seekPosition);
			        	setCurrentTimeText(formatTime(seekPosition));
		        	}
		        	else {
		        		hasPlayerControls();
		        	}
		        }
		        else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		        	hasNowPlayingText();
		        }
		        else if (!"com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)
		        		&& "com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
		        	String errorMessage = 
		        			intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
		        	if (errorMessage != null) {
		        		setStatusText(errorMessage);
		        	}
		        }
	        }
	    }  
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {  
	    public void onReceive(Context context, Intent intent) {  
	    	hasTrackList();
	        String action = intent.getAction();
	        // Any cache status change redraws the whole list, so row indicators follow the cache.
	        if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	        	RecyclerView.Adapter adapter = 
	   					recyclerView.getAdapter();
	   			if (adapter != null) adapter.notifyDataSetChanged();
	        }
	        else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) || 
	        		 "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
	        	if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
	        		playlist.indexOfUri(fromUri);
		        }
	        }
	        else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
	        	if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
	        		int trackIndex = playlist.indexOfUri(fromUri);
	        		if (trackIndex != -1) {
		        		Toast.makeText(Podcast_1603636555_47e2bd34f3.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();	
	        		}
		        }
	        }
	        else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
	        	String cacheFilename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
	        	if (cacheFilename != null) {
	        		// Only loads of the shared cache file or this screen's own cache file start a
	        		// reconcile pass and a redraw.
	        		if (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast_1603636555_47e2bd34f3_cache.dat")) {
	        			startCacheSync();
	    	        	RecyclerView.Adapter adapter = 
	    	   					recyclerView.getAdapter();
	    	   			if (adapter != null) adapter.notifyDataSetChanged();
	        		}
	        	}
	        }
	        else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {

	        }
	        else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
	        	// Cache errors toast only when the message is non-empty.
	        	String errorMessage = 
	        			intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
	        	if (errorMessage != null) {
	        		if (errorMessage.length() > 0) {
	        			Toast.makeText(Podcast_1603636555_47e2bd34f3.this, errorMessage, Toast.LENGTH_LONG).show();	
	        		}
	        	}
	        }
	    }  
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {  
	    public void onReceive(Context context, Intent intent) {  
	        String action = intent.getAction(); 
	        // The service check runs before the playlist field is replaced, so it compares the
	        // service's list with the old playlist; a service with no playlist also qualifies. The
	        // new playlist keeps the shuffle mode read from the old one, while repeat is forced to
	        // getRepeatMode().
	        if ("com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	boolean currentPlaylistPlaying = 
	    				((audioService != null) && 
	    						((audioService.getPlaylist() == null) || 
	    								(audioService.getPlaylist().isSamePlaylist(playlist))));
	        	Playlist.RepeatMode rm = getRepeatMode();
	        	Playlist.ShuffleMode sm = getShuffleMode();
	        	Playlist tmpPlaylist =
	        			Podcast_1603636555_47e2bd34f3_PlaylistManager.getCurrentPlaylist();
	        	if (tmpPlaylist != null) {
	        		playlist = tmpPlaylist;
	        		playlist.repeatMode = rm;
	        		playlist.shuffleMode = sm;
	        		syncPlaylistWithService(playlist);
	        		setupRecyclerAdapter();
	        		// A loaded playlist is saved straight back through the manager.
	        		savePlaylist();
	        		if (currentPlaylistPlaying) {
	        			audioService.setPlaylist(playlist);
	    	        	audioService.playerType = 2;
	        		}
	        		isTimingEnabled();
	        		hasPlayerControls();
	        		hasTrackList();
	        		supportInvalidateOptionsMenu();
	        	}
	        }
	        else if ("com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// No stored playlist was usable, so the list is built by expansion instead.
	        	expandPlaylist();
	        }
	        else if ("com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	// Same handoff as a load, but without saving here: expandPlaylist already asked
	        	// the manager to save after expanding. The spinner stops even when no playlist
	        	// came back.
	        	boolean currentPlaylistPlaying = 
	    				((audioService != null) && 
	    						((audioService.getPlaylist() == null) || 
	    								(audioService.getPlaylist().isSamePlaylist(playlist))));
	        	Playlist.RepeatMode rm = getRepeatMode();
	        	Playlist.ShuffleMode sm = 
	        			getShuffleMode();
	        	Playlist tmpPlaylist =
	        			Podcast_1603636555_47e2bd34f3_PlaylistManager.getCurrentPlaylist();
	        	if (tmpPlaylist != null) {
	        		playlist = tmpPlaylist;
	        		playlist.repeatMode = rm;
	        		playlist.shuffleMode = sm;
	        		syncPlaylistWithService(playlist);
	        		setupRecyclerAdapter();
	        		if (currentPlaylistPlaying) {
	        			audioService.setPlaylist(playlist);
	    	        	audioService.playerType = 2;
	        		}
	        		hasTrackList();
	        		supportInvalidateOptionsMenu();
	        	}
	        	stopRefreshAnimation();
	        }
	        else if ("com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

	        }
	        else if ("com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// The status extra must name a PlaylistStatus constant, since valueOf is used.
	        	// Only ERROR_EXPANDING is acted on, by stopping the spinner.
	        	String playlist_manager_status = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
	        	if (playlist_manager_status != null) {
	        		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlist_manager_status);
	        		switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
	        		}
	        	}
	        }
	    }  
	}
	
	/**
	 * Moves a new playlist into the service while keeping its position. If the service holds a
	 * different list that is also a different playlist, it returns without handing anything over.
	 * When the service's list equals the activity's playlist field, no index is carried.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioItemList = audioService.getPlaylist();
			if (audioItemList != null) {
				Playlist.prepare();
				if (! audioItemList.equals(playlist)) {
					if (! audioItemList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int currentTrack = audioItemList.getCurrentIndex();
					// The service list's current index is trusted only when its item matches the
					// service's current item. Otherwise the item is searched in the new playlist,
					// first by equality and then by uri. No match leaves -1, which isValidIndex
					// rejects.
					if ((currentTrack == -1) || 
							(!AudioItem.areSame(audioItemList.getItem(currentTrack), audioService.getCurrentItem()))) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentTrack = newPlaylist.indexOf(serviceItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Update playlist playback state
				newPlaylist.state = audioService.getPlaybackState();
			}
			// Let audio service know about the new playlist
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Latest cache reconcile task; onStop cancels it.
	 */
	private CacheRefreshTask cacheTask;
	
	/**
	 * Background pass that reconciles cache records with files on storage and with the service's
	 * playback. doInBackground reads the activity's fields from a worker thread and returns
	 * whether any record changed. onPostExecute redraws the list only for a true result on a task
	 * that was not cancelled.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Integer, Boolean> {
		
		public CacheRefreshTask() {
			super();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			int pos;
			// The service reference is copied once, so the whole pass uses the same object even if
			// onStop clears the field meanwhile.
			final AudioCacheService cacheService = Podcast_1603636555_47e2bd34f3.this.cacheService;
			if ((playlist != null) && (cacheService != null)) {
				boolean sdCardCacheEnabled =
						StorageUtils.isAvailable();
				boolean deleteOnCleanup =
						StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					final boolean currentPlaylistPlaying = 
									playlist.isSamePlaylist(audioService.getPlaylist());
					final AudioItem currentTrack = 
							currentPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = playlist.size();
					// Each iteration checks isCancelled(), so onStop can end a long pass between
					// tracks.
					for (pos = 0; (pos < trackCount) && (!isCancelled()); pos++) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean currentIsCurrentTrack = 
									audioItem.isSameAs(currentTrack);
							
							if (cacheService.isInCache(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								
								// A record marked downloaded whose file is missing loses the flag.
								// A record with status DOWNLOADED but no flag gains the flag when
								// the file exists, or drops to NONE when it does not. When
								// StorageUtils.isAvailable() is false, no file counts as existing,
								// so every such record is cleared.
								if (cacheItem.downloaded) {
									boolean exists = sdCardCacheEnabled && cachedFileExists(cacheService, cacheItem.fileName);
									if (!exists) {
										cacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == 
										CacheItem.CacheStatus.DOWNLOADED) {
									boolean exists = sdCardCacheEnabled && cachedFileExists(cacheService, cacheItem.fileName);
									if (exists) {
										cacheService.setFlag(uri, true);
									}
									else {
										cacheService.setStatus(uri, 
												CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheStatus cacheStatus = 
										cacheItem.status;
								
								// Queued remote, non-live items are re-requested when
								// StorageUtils.isDownloadAllowed() is true.
								if (deleteOnCleanup && 
										(cacheStatus == CacheItem.CacheStatus.QUEUED)) {
									if (audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
										cacheService.download(audioItem.uri, false);
									}
								}
								else if ((cacheStatus == 
										CacheItem.CacheStatus.PLAYING) || 
										(cacheStatus == 
										CacheItem.CacheStatus.STREAMING)) {
											if ((!currentPlaylistPlaying) || 
													(! currentIsCurrentTrack)) {
												cacheService.setStatus(uri, 
														CacheItem.CacheStatus.STOPPED);
												changed = true;
											}

										}
							}
							
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// its live state. A track that is neither playing nor paused is left
							// unchanged.
							if (currentPlaylistPlaying && currentIsCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, 
												CacheItem.CacheStatus.STREAMING);
										changed = true;
									}
									else {
										cacheService.setStatus(uri, 
												CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused()) {
									cacheService.setStatus(uri, 
											CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only the file checks run. continue skips
					// tracks whose record needs no change, so changed is set only after a real
					// update.
					final int trackCount = playlist.size();
					for (pos = 0; (pos < trackCount) && (!isCancelled()); pos++) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							String uri = audioItem.uri;
							
							if (cacheService.isInCache(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								
								if (cacheItem.downloaded) {
									boolean exists = sdCardCacheEnabled && cachedFileExists(cacheService, cacheItem.fileName);
									if (!exists) {
										cacheService.setFlag(uri, false);
									}
									else {
										continue;
									}
								}
								else if (cacheItem.status == 
										CacheItem.CacheStatus.DOWNLOADED) {
									boolean exists = sdCardCacheEnabled && cachedFileExists(cacheService, cacheItem.fileName);
									if (exists) {
										cacheService.setFlag(uri, true);
									}
									else {
										cacheService.setStatus(uri, 
												CacheItem.CacheStatus.NONE);
									}
								}
								else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Results of a cancelled task are dropped without touching the views.
			if (isCancelled()) return;
			if (result) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = 
							recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled() {

		}
	}
	
	/**
	 * Cache service binding. On connect it selects the shared cache file, preloads this screen's
	 * own file and passes the service to the adapter, then starts a reconcile pass. An audio
	 * service already holding this playlist is marked active.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() { 
 	     public void onServiceConnected(ComponentName className, IBinder localBinder) {
 	    	cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
 	    	cacheServiceBound = true;

 	    	cacheService.setActiveFile("audio_cache.dat");
 	    	cacheService.preloadFile("Podcast_1603636555_47e2bd34f3_cache.dat");
 	    	hasTrackList();
 	    	
 	    	if (audioService != null) {
 	    		if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
 	    			audioService.setActive(true);
 	    		}
 	    	}
 	    	
 	    	PlaylistAdapter adapter = 
	   				(PlaylistAdapter) recyclerView.getAdapter();
	   		if (adapter != null) adapter.setCache(cacheService);
	   		
	   		startCacheSync();	    
 	     } 

 	     // On disconnect the adapter loses its cache and the snapshot is dropped, but cacheService
 	     // itself is kept until onStop sets it to null.
 	     public void onServiceDisconnected(ComponentName className) {
 	    	cacheServiceBound = false;
 	    	cacheSnapshot = null;
 	    	hasTrackList();
 	    	
 	    	PlaylistAdapter adapter = 
	   				(PlaylistAdapter) recyclerView.getAdapter();
	   		if (adapter != null) adapter.setCache((CacheSnapshot)null);
 	     }
 	}; 
 	
 	/**
 	 * An AsyncTask runs only once, so each sync builds a new task. The field keeps the latest one
 	 * so onStop can cancel it.
 	 */
 	private void startCacheSync() {
 		cacheTask = new CacheRefreshTask();
 		if (cacheTask != null) {
 			cacheTask.execute();
 		}
 	}
	
	/**
	 * Audio service binding. An empty service receives this playlist. A service already holding
	 * the same playlist has its instance adopted, so the activity, adapter and service share one
	 * object with its current index and state. Then a cache pass runs and autoplay is considered.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() { 
 	     public void onServiceConnected(ComponentName className, IBinder localBinder) {
 	    	audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
 	    	audioServiceBound = true;
 	    	hasPlayerControls();
 	    	
 	    	if ((playlist != null) && (audioService != null)) {
 	    		Playlist audioItemList = audioService.getPlaylist();
 	    		if ((audioItemList == null) || (audioItemList.size() == 0)) {
 	    			audioService.setPlaylist(playlist);
 	    			audioService.playerType = 2;
		        	audioService.setActive(hasTrackList());
 	    		}
 	    		else {
 	    			if (playlist.isSamePlaylist(audioItemList)) {
 	    				playlist = audioItemList;
 	    				audioService.playerType = 2;
 	    				audioService.setActive(hasTrackList());
 	    				hasTrackList();
 	    				PlaylistAdapter adapter = 
		   						(PlaylistAdapter) recyclerView.getAdapter();
		   				if (adapter != null) adapter.setPlaylist(audioItemList);
 	    			}
 	    		}
 	    		
 	    		hasTrackList();
			    
				startCacheSync();
 	    	
				// An explicit AutoPlayTrack index takes precedence over the first-track autoplay.
				// Each one fires at most once. As in setupRecyclerAdapter, it never interrupts playback.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
			        if (canAutoPlay) playTrack(autoPlayTrack);
		 	    	autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else {
					if (autoPlayOnStart) {
				        if (canAutoPlay) playTrack(0);
		 	    		autoPlayOnStart = false;
					}
				}
 	    	}
 	    	// The options menu is rebuilt so goto_current_track reflects the newly bound service.
 	    	supportInvalidateOptionsMenu();
 	     } 

 	     public void onServiceDisconnected(ComponentName className) { 
 	    	audioServiceBound = false; 
 	     }
 	}; 
 	
 	/**
 	 * Each run flips the current-time text between visible and invisible; timeTextVisible holds
 	 * the state the next run will apply.
 	 */
 	private Blinker blinkTask = new Blinker(new Runnable() {
 		@Override
 		public void run() {
 			if (currentTimeView != null) {
 				if (timeTextVisible) {
 					currentTimeView.setVisibility(View.VISIBLE);
 				}
 				else {
 					currentTimeView.setVisibility(View.INVISIBLE);
 				}
 				timeTextVisible = !timeTextVisible;
 			}
 		}
 	});
 	
 	/**
 	 * While the service plays, this refreshes the seek bar and time text from the service
 	 * position, then reposts itself one second later. A position of -1 shows "0:00". It stops
 	 * rescheduling once playback stops, or when the seek bar is absent.
 	 */
 	private Runnable seekUpdater = new Runnable() {
 		@Override
 		public void run() {
 			if (audioService != null) {
 				if (seekBar != null) {
 					int position = audioService.getCurrentPosition();
 					if (position != -1) {
 						seekBar.setProgress(position);
 						setCurrentTimeText(formatTime(position));
 					}
 					else {
 						seekBar.setProgress(position);
 						setCurrentTimeText("0:00");
 					}
 					if (audioService.isPlaying()) {
 						seekBar.postDelayed(Podcast_1603636555_47e2bd34f3.this.seekUpdater, 1000L);
 					}
 					return;
 				}
 				hasPlayerControls();
 			}
 		}
 	};
	
	/**
	 * Gives the manager a playlist built without the resource arrays, holding only id, source,
	 * modes and the episode activity name. The EXPAND intent then passes the four array ids and
	 * asks for a save after expanding. The answer returns as PLAYLIST_EXPANDED or ERROR, and
	 * either one stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
    			Podcast_1603636555_47e2bd34f3_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast_1603636555_47e2bd34f3/podcast_playlist_24";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3_Episode";
		Podcast_1603636555_47e2bd34f3_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1603636555_47e2bd34f3_track_files);
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1603636555_47e2bd34f3_track_titles);
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1603636555_47e2bd34f3_track_descriptions);
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1603636555_47e2bd34f3_track_types);
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1603636555_47e2bd34f3_playlist.json");
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}	
	
	/**
	 * Creates the adapter on first use and later only rebinds the playlist and cache, then
	 * restores the saved scroll row. With the service bound, an explicit AutoPlayTrack wins over
	 * first-track autoplay. Both play only when the service is stopped or paused on another
	 * playlist. Without a bound service the flags are kept for audioConnection.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
	 		recyclerView.setAdapter(new PlaylistAdapter(
	 				 this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1603636555_47e2bd34f3));
		}
		else {
			PlaylistAdapter adapter = 
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) adapter.setCache(cacheService);
			}
		}
		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
 	    	if (autoPlayTrack >= 0) {
 	    		boolean currentPlaylistPlaying =
			 				playlist.isSamePlaylist(audioService.getPlaylist());
 	    		if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) playTrack(autoPlayTrack);
 	    		autoPlayTrack = -1;
 	    	}
 	    	else {
		 		if (autoPlayOnStart) {
		 			boolean currentPlaylistPlaying =
				 				playlist.isSamePlaylist(audioService.getPlaylist());
		 			if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) playTrack(0);
		 		}
		 		else {
		 			// No autoplay is wanted, so the method returns; autoPlayOnStart is already
		 			// false here.
		 			return;
		 		}
 	    	}
			autoPlayOnStart = false;
 	    }
	}
	
	/**
	 * The playlist's shuffle mode comes first, then the service's. SEQUENTIAL is used when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	public static final int DIALOG_TRACK_INFO_ID = 2;
	public static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;

	/**
	 * Request code for the write-settings screen result; permission prompts use codes 1 to 3
	 * instead.
	 */
	private static final int CAN_WRITE_SETTINGS_REQUEST_CODE = 50;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set by audioConnection and cleared in onDestroy. Null whenever the service is not bound, so
	 * each user checks it.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection and cleared in onStop.
	 */
	private AudioCacheService cacheService;
	/**
	 * Replaced wholesale by manager broadcasts or by the service's own instance in
	 * audioConnection, so other objects should not keep an old reference.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Detail dialog state, filled by setTrackInfo or the details callback and carried across
	 * recreation in the saved bundle.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. Non-null means a fetch is pending; it is cleared on
	 * success, error or cancel.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because isNewHtml may be called while a fetch callback is running on another
	 * thread.
	 */
	volatile String lastBadHtml;
	private CacheSnapshot cacheSnapshot;
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;
	int themeColor = -1; 
	private int ignoredFlagsA = -536870913;
	private int ignoredFlagsB = -536870913;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private Toast toast = null; 
	private SeekBar seekBar;
	private boolean timeTextVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * autoPlayOnStart arms first-track playback once. autoPlayTrack holds an explicit index or -1.
	 * Both are consumed by setupRecyclerAdapter or audioConnection, whichever finds both the
	 * playlist and the service first.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;
	private boolean retainingInstance;
	private String statusText;
	private View trackInfoView;
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	/**
	 * Sound request carried across permission prompts. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Gates the ringtone, notification and alarm actions in onContextItemSelected.
	 */
	private boolean ringtoneSetPending = false;
	private boolean notificationSetPending = false;
	private boolean alarmSetPending = false;
	/**
	 * True when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * starts it then.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * Recorded in onCreate and saved in the bundle. It controls saving on stop and the ad restart
	 * call.
	 */
	private boolean wasPlaylistExpandable;
	private MenuItem refreshMenuItem;
	private int initialRotation = -1;
	private static boolean downloadMenuEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = 
    		new AndromoActivity.ParentChecker();
	
	/**
	 * Passes the playlist through the manager's static setter, since the SAVE intent carries only
	 * the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3.PlaylistManager.action.SAVE", null, this, 
				Podcast_1603636555_47e2bd34f3_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1603636555_47e2bd34f3_playlist.json");
		Podcast_1603636555_47e2bd34f3_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The local variable shadows the field. The spinner expands at once when the menu item exists;
	 * otherwise startProgressWhenReady is set so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		boolean needRefreshAction = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem); 
			needRefreshAction = false;
		}	
		this.startProgressWhenReady = needRefreshAction;
	}
	
	/**
	 * Collapses the spinner if shown and cancels any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem); 
		}
		this.startProgressWhenReady = false;
	}
}
