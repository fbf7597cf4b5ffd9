/*
 * Shows a podcast episode list in a RecyclerView and drives playback, download caching and
 * set-as-sound requests through bound and started services. onCreate does one of two things. It
 * can ask the playlist manager service to load or expand the saved playlist JSON, with the result
 * arriving later as a local broadcast that PlaylistManagerReceiver installs, syncs into
 * AudioService and shows. Or it builds the list straight from resource arrays and shows it at
 * once. onStart binds AudioService and AudioCacheService and registers four local receivers;
 * onStop saves the list, cancels the sync task, unbinds both services and unregisters the
 * receivers. Row context menus encode the action as the group id and the track index as the item
 * id, and onContextItemSelected decodes both. CacheSyncTask reconciles cache entries with files on
 * storage and with the service's playback on a background thread.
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
 * Acts as its own click listener for the transport buttons, as the adapter's episode-tap listener
 * and as the adapter's row context-menu builder, so all three kinds of input end up in methods of
 * this activity.
 */
public class Podcast_1602964820_bee006afa3 extends AndromoActivity implements
		View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {
	/**
	 * Held statically so every instance shares one checker; isParentReachable asks it about this
	 * activity with the key "material".
	 */
	private static AndromoActivity.ParentChecker appChecker = new AndromoActivity.ParentChecker();

	/**
	 * The four receivers are null while unregistered. onStart creates and registers each one only
	 * when its field is null, and onStop unregisters it and sets it back to null, so a start/stop
	 * cycle never registers one twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Every receiver here is registered through this LocalBroadcastManager, so only broadcasts
     * sent inside this app's process through the same manager reach them.
     */
    private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set when onStart starts and binds the cache service, and cleared only in onStop after
	 * unbinding. Together with cacheServiceBound it stops a second bind while the first connection
	 * has not yet reported back.
	 */
	private boolean cacheStartRequested;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private CacheSnapshot cacheSource;
	
	private AudioService audioService;
	
	/**
	 * Holds only the most recently started sync task. Each new start overwrites it, and onStop
	 * cancels just the task referenced here.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Static, so the switch that gates the download entries of the row context menu is shared by
	 * every instance of the activity.
	 */
	private static boolean cacheMenuEnabled = true;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not yet set; onCreate fills it from AppUtils.getCategoryId, and the share fallback
	 * passes it to AppUtils.getAppName.
	 */
	int swatchColor = -1;
	/**
	 * Besides naming the chosen sound type, this value is used as the permission request code,
	 * which is how onRequestPermissionsResult knows which type was asked for. -1 means nothing is
	 * pending. pendingTrackIndex holds the row and is cleared together with it on every cancel,
	 * denial or completion.
	 */
	private int pendingPermissionGroup = -1;	// 1 = RingtoneManager.TYPE_RINGTONE
												// 2 = RingtoneManager.TYPE_NOTIFICATION
												// 3 = RingtoneManager.TYPE_ALARM
	private int pendingTrackIndex = -1;
    
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    private Toast toast = null;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Kept so the status line can be restored after recreation from the "StatusText" saved-state
     * key.
     */
    private String statusText;    
    
    private int pendingSeekTarget = -536870913;
    private int savedSeekTarget = -536870913;
    
    /**
     * serviceBound is true between onServiceConnected and onStop or onServiceDisconnected.
     * serviceBindRequested stays true from the bind call until onStop, so onStart does not bind
     * again while a bind from onStart or playTrack is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    
    private int toolbarColor;
    
    /**
     * Each flag gates one of context-menu groups 1, 2 and 3 in onContextItemSelected; while it is
     * false, that choice does nothing.
     */
    private boolean ringtoneAllowed = false;             // RINGTONES
    private boolean notificationAllowed = false;         // NOTIFICATIONS
    private boolean alarmAllowed = false;                // ALARMS
    private boolean shareAllowed = true;                 // SHARING

    /**
     * True keeps the share action pinned in the toolbar; false removes it from the options menu.
     */
    private boolean shareVisible = true;
    
    /**
     * Holds the visibility the next blinker run applies before flipping it, so the current-time
     * view alternates between visible and invisible on each run.
     */
    private boolean blinkVisible = false;
    
    /**
     * Non-null only while the options menu keeps the refresh item; showRefreshProgress and
     * hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the refresh item existed, so onCreateOptionsMenu can
     * show it once the menu is built; it survives recreation through saved state.
     */
    private boolean progressPending;
    
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the list is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * Computed by Playlist.isExpandable from the track type and file resource arrays. It also
     * decides whether onStop saves the list and whether onRestart notifies AdManager.
     */
    private boolean playlistExpandable; // TRUE if allowed to expand and/or load/save the playlist
    
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so runnables posted to it can touch views.
     */
    private final Handler handler = new Handler();
    
    /**
     * Captured in onCreate from the default display's getRotation; stays -1 if no display is
     * returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected and refreshList first sees both a playlist and a bound service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch that did not come from a notification; it requests playback of
     * track 0 when no explicit autoPlayTrack was given, and is cleared by the same consumer.
     */
    private boolean autoPlayPending;
    
    /**
     * The list shown in the adapter. It is replaced when load or expand results arrive and can be
     * null until then.
     */
    private Playlist playlist;
    
    /**
     * True while the track info dialog is up. It is saved across recreation, and in onCreate it
     * suppresses expansion, giving the load request a maxAge of 0.
     */
    boolean showingTrackInfo;
    
    /**
     * Reconciles the bound service's list with this activity's list when the connection arrives,
     * then runs any auto-play requested at launch.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
 
        // The binder is expected to be a ServiceBinder whose serviceRef leads to the AudioService.
        // The result is checked for null below before use.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            
            //get service
        	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        	
        	// Set even when the service reference is null, so onStart does not issue another bind
        	// for this connection.
        	serviceBound = true;
        	
        	if (playlist != null && audioService != null) {
	            
        		// An idle service with no list, or an empty one, simply takes this activity's
        		// list. The player-type value 2 is the same one every intent and assignment in
        		// this class uses.
        		Playlist currentPlaylist = audioService.getPlaylist();
	        	if (currentPlaylist == null || currentPlaylist.size() == 0) {
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 2;
	        		audioService.setActive(true);
	        	}
	        	else {
	        		// When the service already holds the same playlist, the activity adopts the
	        		// service's instance so rows show its current index and state. When the
	        		// service holds a different list, neither side is changed and the service
	        		// keeps playing its own list.
	        		if (playlist.isSamePlaylist(currentPlaylist)) {
	        			
	        			playlist = currentPlaylist;
	        			audioService.playerType = 2;
	        			audioService.setActive(true);
	        			
	        			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        	        if (adapter != null) {
	        	        	adapter.setPlaylist(currentPlaylist);
	        	        }
	        		}
	        	}
	        	
	        	// A fresh sync now that the service state can be compared against cache entries.
	        	cacheSyncTask = new CacheSyncTask();
	    		if (cacheSyncTask != null) {
	    			cacheSyncTask.execute();
	    		}
	        	
	        	// A track index from the launch intent wins over the default auto-play of track 0.
	        	// Both requests are cleared here so refreshList does not start playback a second
	        	// time. Like refreshList, this path starts playback only if the service is
	        	// stopped, or paused on another list.
	        	boolean canAutoPlay = audioService.isStopped() ||
	        			(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
	        	if (autoPlayTrack >= 0) {
	        		if (canAutoPlay) {
	        			playTrack(autoPlayTrack);
	        		}
	        		autoPlayTrack = -1;
	        		autoPlayPending = false;
	        	}
	        	else if (autoPlayPending) {
	        		if (canAutoPlay) {
	        			playTrack(0);
	        		}
	        		autoPlayPending = false;
	        	}
        	}
        	
        	// Rebuilds the options menu so onPrepareOptionsMenu can show "go to current track" now
        	// that the service is known.
        	supportInvalidateOptionsMenu();
        }
 
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Only the flag is cleared; audioService keeps its last reference, which onDestroy
        	// clears.
        	serviceBound = false;
        }
    };
    
    /**
     * On connect it selects the cache files, hands the cache to the adapter and starts a sync; on
     * disconnect it withdraws the cache from the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
 
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            
            //get service
        	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        	
        	cacheServiceBound = true;
        	
        	// These two file names are applied again in onStart when the service is already bound,
        	// and a LOADED broadcast for either name triggers a new sync.
        	cacheService.setActiveFile("audio_cache.dat");
        	cacheService.preloadFile("Podcast_1602964820_bee006afa3_cache.dat");

            // Marks the audio service active only when it is already playing this same list.
            if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

        	// Gives rows access to per-track cache status so they can show download and progress
        	// state.
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        if (adapter != null) {
	        	adapter.setCache(cacheService);
	        }
        	
	        cacheSyncTask = new CacheSyncTask();
	    	if (cacheSyncTask != null) {
	    		cacheSyncTask.execute();
	    	}
        }
 
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// The adapter's cache is cleared so rows stop reading from a service that is gone.
        	cacheServiceBound = false;
        	cacheSource = null;
        	
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        if (adapter != null) {
	        	adapter.setCache((CacheSnapshot)null);
	        }
        }
    };
    
    /**
     * Each run flips the current-time view between visible and invisible; it does nothing until
     * that view has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            
        	if (currentTimeView != null) {
        		if (blinkVisible) {
        			currentTimeView.setVisibility(View.VISIBLE);
        		}
        		else {
        			currentTimeView.setVisibility(View.INVISIBLE);
        		}
        		blinkVisible = !blinkVisible;
        	}
        } 
    });
    
    /**
     * Copies the service position into the seek bar and time label, then posts itself again one
     * second later only while the service reports playing, so the loop ends on its own after a
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public void run() {
            
            if (audioService != null && seekBar != null) {
                
            	// A position of -1 from the service is written to the seek bar as is, while the
            	// label shows "0:00".
            	int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1) {
                	seekBar.setProgress(seekPos);
                	
                	if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPos));
                    }
                }
                else {
                    seekBar.setProgress(seekPos);
                    
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
            
                // The delay of 1000 ms gives one update per second; the runnable is posted on the
                // seek bar, so it runs on the UI thread.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        } 
    };
    
    /**
     * Wraps createPlayIntent in a service PendingIntent with no flags. Callers pass a fresh
     * request code because the system treats PendingIntents that differ only in extras as the same
     * one, so reusing a code could return an older intent carrying another track index.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                              String title, int requestCode) {
        PendingIntent pendingIntent = null;

        Intent intent = createPlayIntent(context, playlist, trackIndex, title);

        if (intent != null) {
            pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        }

        return pendingIntent;
    }

    /**
     * Builds the service intent that plays trackIndex from this list: track index, player type 2,
     * the playlist id when a list is given, the playlist manager's action prefix, an optional
     * title, and a nested PendingIntent that asks the manager to load the saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        }

        String strMgrPrefix = Podcast_1602964820_bee006afa3_PlaylistManager.getActionPrefix();
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX", strMgrPrefix);

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", title);
        }

        // Construct intent for source playlist loading
        Intent loadIntent = Podcast_1602964820_bee006afa3_PlaylistManager.createLoadIntent(context, "Podcast_1602964820_bee006afa3_playlist.json");

        // A new request code per call keeps each nested load PendingIntent separate from the ones
        // made for earlier tracks.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);   //0 = no flags

        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Builds the share text. Example: title "Ep 1", artist "Ann", album "Live", empty year and uri
     * "u" gives "Ep 1 (Ann, Live) u". With only a title and uri it gives "Ep 1 u". With no title
     * it uses the uri alone, or an empty string when that is also empty. The result is wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String str = "";
        
        if (track != null) {
            
            String title = track.title;
            if (title != null && title.length() > 0) {
                
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                
                // Optional parts go in parentheses in the order artist, album, date, separated by
                // ", ". The parentheses appear only when at least one part is non-empty.
                str = title;
                if (hasArtist || hasAlbum || hasYear) {
                    str = title + " (";
                    if (hasArtist) {
                        str += artist;
                        if (hasAlbum) {
                            str += ", " + album;
                        }
                        if (hasYear) {
                            // The year text goes through DateParser and is shown as an abbreviated
                            // date formatted for the device locale.
                            Date date = DateParser.parse(year);
                            str += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasAlbum) {
                        str += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            str += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasYear) {
                        Date date = DateParser.parse(year);
                        str += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    str += ")";
                }
                if (str.length() > 0) {
                    str += " ";
                }
                // The uri always follows the title part, separated by one space.
                str += track.uri;
            }
            else {
                // No title - use the track address instead
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    str = track.uri;
                }
            }
        }

        // Runs even when the text is empty, so the caller always receives the wrapped listening_to
        // string.
        str = getString(R.string.listening_to, str);
        
        return str;
    }
    
    /**
     * Second step of the set-as-sound chain, after write-settings access is confirmed. With
     * storage write permission already granted it calls setAsSound at once for the chosen type.
     * Otherwise it requests the permission, after a rationale dialog when the system asks for one,
     * and onRequestPermissionsResult finishes the job.
     */
    private void requestStorageAndSetSound(int group, int trackIndex) {
        
        pendingPermissionGroup = group;
        pendingTrackIndex = trackIndex;
        
        // WRITE_EXTERNAL_STORAGE is checked because SetRingtoneService is handed the track and its
        // folder to produce the sound.
        boolean canWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // The group number (1, 2 or 3) doubles as the request code, so the result callback can map
        // it back to ringtone, notification or alarm.
        if (!canWriteStorage) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :  // OK
                            {
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Podcast_1602964820_bee006afa3.this, permissions, pendingPermissionGroup);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE :  // Cancel
                            {
                                pendingPermissionGroup = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                            default :
                            {
                                pendingPermissionGroup = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale the request goes out immediately, using the group as the
                // request code.
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, group);
            }
        }
        else {
            // Reads the field just set from group; 1, 2 and 3 map to the ringtone, notification
            // and alarm types, and the pending pair is cleared afterwards.
            switch (pendingPermissionGroup) {
                case 1 :
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2 :
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3 :
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            pendingPermissionGroup = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Both buttons share one click listener and are told apart by the which argument. Dismissing
     * by back or outside touch goes to cancelListener instead, so callers clear pending state in
     * both.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
    
    /**
     * State of the track info feature. trackInfoTask is the running lookup, which is cancelled
     * with the progress dialog or in onDestroy. trackInfoItem is the item being looked up; while
     * it is non-null, preparing dialog 3 starts a lookup, and a saved instance restores it.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    /**
     * Called with a lookup result. All UI work is posted to the main-thread handler. The task and
     * item are cleared first so a later save and restore does not restart the lookup. It then
     * replaces the progress dialog (3) with the info dialog (2), filling title, statistics and
     * description.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackResult) {

        trackInfoTask = null;
        trackInfoItem = null;
        
    	if (handler != null) {
	        handler.post(new Runnable () {
	
	            @Override
	            public void run() {
	            	
	            	// removeDialog drops the managed progress dialog entirely, so the next
	            	// showDialog(3) builds and prepares a new one.
	            	removeDialog(3);
	            	
	                String str;
	                
	                // StreamMetadata.empty() is the value passed on the failure paths here, so a
	                // result equal to it is treated like no metadata.
	                if (trackResult != null && trackResult != StreamMetadata.empty()) {
	                    String delimiter = System.getProperty("line.separator");
	                    
	                    // A non-empty song title is shown under the item title after a blank line.
	                    // Example: "Station" and "Song" become "Station", two line separators,
	                    // then "Song".
	                    if (trackResult.getSongTitle().length() > 0) {
	                        trackInfoTitle = item.title + delimiter + delimiter + trackResult.getSongTitle();
	                    }
						else {
							trackInfoTitle = item.title;
						}
	                    
	                    // Five lines joined by the platform line separator: online or offline
	                    // status, current and unique listeners, peak listeners, maximum listeners
	                    // and bitrate.
	                    str = getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter +
	                            getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + delimiter +
	                            getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + delimiter +
	                            getString(R.string.metadata_max_listeners, trackResult.maxListeners) + delimiter +
	                            getString(R.string.metadata_bitrate, trackResult.bitrate);
	                }
					else {
						trackInfoTitle = item.title;
						str = "";
					}
	                
	                // Artist, album and year are blanked, so onPrepareDialog hides those three
	                // sections for any item shown through this path.
	                trackInfoShoutcast = str;
	                trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
	                trackInfoDescription = item.description;
	                trackInfoScrollY = 0;
	                
	                showingTrackInfo = true;
	                
	                // showDialog(2) leads to onPrepareDialog, which reads the fields filled above,
	                // so they must be set before this call.
	                showDialog(2);
	                
	                isNewHtml(item.uri);
	            }
	        });
    	}
    }
    
    /**
     * A uri equal to this value is not looked up again as a stream; it is restored from saved
     * state under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    
    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri qualifies.
     */
    boolean isNewHtml(String uri) {
    	return uri != null && !uri.equals(lastBadHtml);
    }
    
    /**
     * First step of the set-as-sound chain when the app may not change system settings. After a
     * rationale, OK opens the system write-settings screen for this package with request code 50,
     * and onActivityResult then continues to requestStorageAndSetSound.
     */
    private void requestWriteSettingsPermission(final int group, int trackIndex) {
        
        pendingPermissionGroup = group;
        pendingTrackIndex = trackIndex;
        
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :  // OK
                    {
                        // The screen is scoped to this app through the "package:" data uri.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE :  // Cancel
                    {
                        pendingPermissionGroup = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                    default :
                    {
                        pendingPermissionGroup = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Applies the repeat mode to the service and to the current list, saves its enum name under
     * REPEAT_MODE, and shows an optional message. One Toast instance is reused, so quick repeated
     * taps replace its text instead of queuing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        // A named preferences file, shared by any activity that opens the same name, unlike the
        // per-activity getPreferences store used for the list position.
        SharedPreferences sharedPrefs = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies the play order to the service and the current list, as setRepeatMode does with the
     * repeat mode, but stores nothing. Then shows an optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Hands newPlaylist to the service while keeping its place. If the service holds a different
     * object that is not the same playlist, the method returns without touching the service. If it
     * is the same playlist under another object, the service's current track index is carried
     * over, looking the playing item up by item and then by uri if needed. Then the service's
     * playback state is copied and the list assigned.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign playlist to newPlaylist before calling, so this compares the
                // service's list with the new list object itself; when they are the same object,
                // no index work is needed.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list is at index 3 and holds the playing item there,
                    // so index 3 is copied to the new list. If the index is -1 or points at
                    // another item, the playing item is searched for in the new list; if found at
                    // 5, the new list's index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, is not applied, and the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Done whenever the service had a list, so rows reflect the live playing, paused
                // or stopped state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    
    /**
     * Stores the text for saved state and shows it in the track title view, which is looked up
     * lazily because playTrack and onStop drop the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * Makes trackIndex current in the list and, when the adapter has an item there and the service
     * is bound, hands the list to the service and starts it with a play intent. Playback resumes
     * from the cached progress for that uri when the cache service reports one of 0 or more.
     */
    private void playTrack(int trackIndex) {
        
    	if (playlist != null) {
    		// The list's index moves even if the adapter has no item there or the service is not
    		// bound, in which case nothing plays.
    		playlist.setCurrentIndex(trackIndex);
        }
    	
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	
    	AudioItem track = null;
    	
    	if (adapter != null) {
    		track = adapter.getItem(trackIndex);
    	}
    	
    	if (track == null) {
    		return;
    	}
    	
    	if (audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.playerType = 2;
        	audioService.setActive(true);
        	
        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
        	
        	if (cacheService != null) {
            	// getProgress returns a negative value when no position is stored; only 0 or more
            	// is passed as SEEK_TO.
            	int seekTo = cacheService.getProgress(track.uri);
            	if (seekTo >= 0) {
            		intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
            	}
        	}
        	
            startService(intent);

            // Cleared so the next setStatusText looks the view up again.
            trackTitleView = null;
            
            // Binding here covers a play started before onStart's bind completed;
            // serviceBindRequested stops onStart from binding a second time.
            if (!serviceBound) {
	            serviceBindRequested = true;
	            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * Checks, in order, that external storage is mounted, that a list exists, that the index holds
     * an item, that the item is not a live stream, and for ringtones that the device has
     * telephony. Each failed check shows a toast and stops. Otherwise SetRingtoneService is
     * started with the item, its folder and the sound type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {		    	
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                
                if (track != null) {
                    
                    if (track.type.isLiveStream()) {
                        
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        
                        return;
                    }
                    
                    // hasTelephony() is false only when the device reports PHONE_TYPE_NONE, so a
                    // ringtone is refused on such devices. Notification and alarm sounds are still
                    // allowed.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        
                        return;
                    }

                    // The folder is sent with the item so the service can locate the track
                    // relative to the list's folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }
    
    /**
     * Localized name of a RingtoneManager type for toast messages; any value other than alarm,
     * notification or ringtone throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        
        String str;
        
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM :
            {
                str = getString(R.string.alarm_sound);
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION :
            {
                str = getString(R.string.notification_sound);
            }
            break;
            case RingtoneManager.TYPE_RINGTONE :
            {
                str = getString(R.string.ringtone);
            }
            break;
            default :
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        
        return str;
    }
    
    /**
     * Despite the name, this is true whenever the service's list is the same playlist as this
     * activity's, whether or not audio is actually playing; it is false while either side is null.
     */
    private boolean isCurrentPlaylistPlaying() {
        
        boolean currentPlaylistPlaying = false;
        
        if (audioService != null && playlist != null) {
        	currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        
        return currentPlaylistPlaying;
    }
    
    /**
     * From API 23 (M) the WRITE_SETTINGS grant is checked at run time with
     * Settings.System.canWrite; on earlier versions it is treated as granted.
     */
    private boolean canWriteSettings() {
        
        boolean canWrite = false;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        
        return canWrite;
    }
    
    /**
     * Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE makes it false.
     */
    private boolean hasTelephony() {
        
        boolean hasTelephony = true;
        
        TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyMgr != null) {
            if (telephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        
        return hasTelephony;
    }

    /**
     * Only the writable MEDIA_MOUNTED state counts; a read-only mount or a missing card returns
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * With the refresh item present its action view is expanded now; otherwise progressPending is
     * set so onCreateOptionsMenu shows the progress once the item exists.
     */
    private void showRefreshProgress() {
        boolean bCacheProgress = true;
        
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            bCacheProgress = false;
        }
        progressPending = bCacheProgress;
    }
    
    /**
     * Also clears progressPending so a later menu rebuild does not show the progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Asks the playlist manager service to rebuild the list from the track resource arrays and
     * save it to the JSON file afterwards, showing refresh progress until a PLAYLIST_EXPANDED or
     * ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast_1602964820_bee006afa3_PlaylistManager.class);

		// The template carries the folder, manual source, current shuffle mode, repeat off and the
		// episode activity class name that the expanded list starts from.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast_1602964820_bee006afa3/podcast_playlist_30";
        builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3_Episode";

		// Stored in the manager before startService, so the template is already in place when the
		// expand request is delivered.
		Podcast_1602964820_bee006afa3_PlaylistManager.setCurrentPlaylist(
                builder.build());

		expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1602964820_bee006afa3_track_files);

        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1602964820_bee006afa3_track_titles);

		expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1602964820_bee006afa3_track_descriptions);

        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1602964820_bee006afa3_track_types);

        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1602964820_bee006afa3_playlist.json");

        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
        
        showRefreshProgress();
    }

	/**
	 * Creates the adapter on first use, or hands the current list and cache to the existing one,
	 * then restores the saved scroll position and runs any pending auto-play. Auto-play follows
	 * the rule in onServiceConnected. Example: launched with AutoPlayTrack 2 while the service is
	 * stopped, this calls playTrack(2) and clears both requests.
	 */
	private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created here rather than in onCreate because the list may only arrive
        // later from a load broadcast.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                                        playlist, cacheService,
											R.layout.podcast_list_row_podcast_1602964820_bee006afa3));
		}
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        // Runs after the adapter is set, since scrolling needs items to scroll to.
        restoreListPosition();

		// Auto-play needs both the list and the bound service; when either is missing the requests
		// stay pending for onServiceConnected.
		if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
	}
    
    
    /**
     * Takes the mode from the current list, otherwise from the bound service, otherwise
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        
        Playlist.ShuffleMode shuffleMode = null;
        
        if (shuffleMode == null) {
            
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        
        return shuffleMode;
    }
    
	/**
	 * Uses this activity's own preferences store; without a saved value it scrolls to row 0.
	 */
	private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
        	int listIndex = prefs.getInt("listIndex", 0);
        	
        	if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
        }
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example an empty list or one row taller than the screen; that case is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// The list's state name and current index are saved alongside the scroll
					// position whenever a list exists.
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
	 * Publishes the current list through the manager's static current-playlist slot and asks the
	 * manager service to write it to the JSON file; the PLAYLIST_SAVED broadcast that follows is
	 * not acted on here.
	 */
	private void savePlaylist() {
		
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3.PlaylistManager.action.SAVE", null, this, Podcast_1602964820_bee006afa3_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602964820_bee006afa3_playlist.json");
		
		Podcast_1602964820_bee006afa3_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    
    /**
     * Returns "podcast_event", the lowercased activity type followed by "_event".
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }
    
    /**
     * False for a missing service or an empty file name; otherwise true only when a file exists at
     * the path the cache service gives for that name.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

	/**
	 * Opens the episode screen for a tapped row. Negative indexes are ignored. CLEAR_TOP reuses an
	 * existing episode activity on the back stack instead of stacking another one.
	 */
	@Override
	public final void onEpisodeClick(int trackIndex) {
		if (trackIndex < 0) {
            return;
        }
        
		Intent launchIntent;
        launchIntent = new Intent(this, Podcast_1602964820_bee006afa3_Episode.class);       
        
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("TRACK_INDEX", trackIndex);

		// The list reaches the episode activity through the manager's static current playlist, not
		// through the intent, which carries only TRACK_INDEX.
		Podcast_1602964820_bee006afa3_PlaylistManager.setCurrentPlaylist(playlist);
        
		// The launch is handed to AdManager.runAfterAd wrapped in an IntentRunnable instead of
		// being started directly.
		AdManager.runAfterAd(this, new IntentRunnable(this, launchIntent));
	}

	/**
	 * Builds a row's context menu where each item's group id is the action and its item id is the
	 * track index, which onContextItemSelected reads back. Nothing but share is added without a
	 * cache service. A remote, non-local track with no cached file gets download and stream
	 * actions chosen by its cache status; any other track gets play, pause, stop, rewind and
	 * delete chosen by the list's playback state.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

		if (playlist != null && playlist.isValidIndex(trackIndex)) {
            
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service every playback and download entry is skipped, leaving
            // only share.
            if (cacheService != null) {
                boolean isCurrentList;
                
                // This branch covers remote tracks not yet on the device; tracks already cached or
                // local fall to the else branch.
                if (track != null && track.isRemote() && !track.isLocalFile() && !cacheService.hasCachedFile(track.uri)) {
                    CacheItem.CacheStatus cacheStatus;
                    // Download entries are hidden once the track is queued, downloading,
                    // downloaded or playing. Example: a STREAMING track still needs a download,
                    // but only plain "download" (12) is offered, because "download and play" (11)
                    // is left out while streaming.
                    if (cacheMenuEnabled) {
                        
                        boolean needsDownload = true;
                        
                        String uri = track.uri;
                        if (cacheService != null) {
                            cacheStatus = cacheService.getStatus(uri);
                            if (cacheStatus == CacheItem.CacheStatus.QUEUED ||
                                    cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
                                    cacheStatus == CacheItem.CacheStatus.DOWNLOADED ||
                                    cacheStatus == CacheItem.CacheStatus.PLAYING) {
                                needsDownload = false;
                            }
                        }
                        
                        if (needsDownload) {
                            if (cacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    
                    String uri = track.uri;
                    boolean isDownloading = false;
                    if (cacheService != null) {
                        cacheStatus = cacheService.getStatus(uri);
                        if (cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                            isDownloading = true;
                        }
                    }
                    // Cancel (13) appears only while the status is DOWNLOADING.
                    if (isDownloading) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    
                    String uri2 = track.uri;
                    
                    // Stream (14) is hidden once the track is streaming, downloading, downloaded
                    // or playing; a QUEUED or NONE track still offers it.
                    boolean needsStream = true;
                    
                    if (cacheService != null) {
                        cacheStatus = cacheService.getStatus(uri2);
                        if (cacheStatus == CacheItem.CacheStatus.STREAMING ||
                                cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
                                cacheStatus == CacheItem.CacheStatus.DOWNLOADED ||
                                cacheStatus == CacheItem.CacheStatus.PLAYING) {
                            needsStream = false;
                        }
                    }
                    if (needsStream) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is the current track only when the service holds this same playlist
                    // and the list's index equals this row.
                    isCurrentList = false;
                    if (audioService != null) {
                        isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    
                    boolean isCurrentTrack = false;
                    if (isCurrentList) {
                        isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                    }
                    // audioService cannot be null here, because isCurrentTrack is only true when
                    // isCurrentList was computed with a non-null service.
                    if (isCurrentTrack && audioService.isPlaying()) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null) {
                            int seekPos = audioService.getCurrentPosition();
                            if (seekPos > 0) {
                                menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else {
                        // A row that is not playing is offered rewind when the cache stores a
                        // progress above zero, letting the user restart it from the beginning.
                        if (cacheService.getProgress(track.uri) > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    // Cached or local tracks are driven by the list's recorded playback state
                    // rather than cache status.
                    isCurrentList = false;
                    if (audioService != null) {
                        isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    }

                    boolean isCurrentTrack = false;
                    if (isCurrentList) {
                        isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                    }
                    
                    // Read from the list's state, which syncServicePlaylist and the service
                    // connection keep in line with the service.
                    AudioService.PlaybackState playbackState = playlist.state;
                    
                    // Play (15) is offered for every row except the current one while it is
                    // Playing; pause (16) also covers Preparing, and stop (17) any state but
                    // Stopped.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null) {
                            int seekPos = audioService.getCurrentPosition();
                            if (seekPos > 0) {
                                menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else {
                        if (cacheService.getProgress(track.uri) > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete (19) appears only when the cache reports a stored file for the uri.
                    if (track != null && cacheService.hasCachedFile(track.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }     
            
            // Share (4) is added for any valid row, cached or not, whenever sharing is allowed.
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
        }
	}

	/**
	 * Decodes the action from the group id and the row from the item id set in
	 * onCreateItemContextMenu. Handled groups return true; an item id of -1 or an unknown group
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		int trackIndex = menuItem.getItemId();
        
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        
        switch (menuItem.getGroupId()) {

            // Groups 1 to 3 start the set-as-sound chain: with write-settings access it goes
            // straight to the storage check, otherwise it first opens the write-settings screen.
            case 1 : {    // set as ringtone
                
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
            }
            break;

            case 2 : {    // set as notification sound
                
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
            }
            break;

            case 3 : {    // set as alarm sound
                
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
            }
            break;

            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts the
            // lookup that later fills dialog 2.
            case 6 : {    // view track info
                
                if (playlist != null) {
                    
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
            }
            break;

            // Shares plain text built by buildNowPlayingText through an ACTION_SEND chooser-free
            // intent, falling back to the app name inside listening_to.
            case 4 : {    // share
                
                if (shareAllowed) {
                    
                    Intent intent = null;
                    
                    String str = "";
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {

                            str = buildNowPlayingText(track);
                            
                            if (str.length() == 0) {
                                str = getString(R.string.listening_to, AppUtils.getAppName(this, swatchColor));
                            }
                            
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, str);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            
            case 11 : {    // download and play
                
                AudioItem track = null;
                
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                }
                
                if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                    
                    // A fresh request code keeps this play PendingIntent apart from ones made for
                    // other rows.
                    int requestCode = RequestCodes.next();
                    PendingIntent refreshPendingIntent = getPlayPendingIntent(this, playlist, trackIndex,
                            track.title, requestCode);
                    if (refreshPendingIntent != null) {
                        
                        // With the cache service bound the download starts directly. Otherwise the
                        // service is started with a DOWNLOAD intent that carries the uri, AUTOPLAY
                        // true and the play PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, true, refreshPendingIntent);
                        }
                        else {
                            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", track.uri);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", refreshPendingIntent);
                            
                            startService(intent);
                        }
                        
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                    }     
                }
            }
            break;
            
            case 12 : {    // download
                
                AudioItem track = null;
                
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                }
                
                // Live streams and local tracks are never downloaded; without a bound service the
                // request is sent as a DOWNLOAD intent with AUTOPLAY false.
                if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                    if (cacheService == null) {
                        Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", track.uri);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                    else {
                        cacheService.download(track.uri, false);
                    }
                }
            }
            break;
            
            case 13 : {    // cancel download
                
                if (playlist != null && cacheService != null) {
                    
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
            }
            break;
            
            // Stream and play share one path; playTrack resumes from the cached progress when
            // there is one.
            case 14 :    // stream
            case 15 :    // play
            {
                playTrack(trackIndex);
                
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;

            case 16 : {    // pause
                
                boolean isCurrentList = false;
                boolean isCurrentTrack = false;
                
                if (audioService != null && playlist != null) {
                    isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                }
                if (isCurrentList) {
                    isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                }
                // Pause and stop act only when the row is the current track of the list the
                // service holds; for any other row nothing is sent.
                if (isCurrentTrack) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            
            case 17 : {    // stop
                
                boolean isCurrentList = false;
                boolean isCurrentTrack = false;
                
                if (audioService != null && playlist != null) {
                    isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                }
                
                if (isCurrentList) {
                    isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                }
                
                if (isCurrentTrack) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            
            case 18 : {    // rewind
                
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = false;
                    
                    if (isCurrentList) {
                        isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                    }
                    
                    // For the current track the service seeks to 0 and the stored progress is
                    // reset. For any other row only the stored progress is reset, which needs the
                    // cache service. The adapter is redrawn so the row's progress display updates.
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }
                    }
                    
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            
            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // the cache service; the DELETED broadcast later shows a toast.
            case 19 : {    // delete
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", track.uri);
                            
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
            }
            break;
            
            default : {
                return super.onContextItemSelected(menuItem);
            }
        }
        
        return true;
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1602964820_bee006afa3_activity_title);
	}
	
	@Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return appChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * code re-checks canWriteSettings instead of reading resultCode, then continues to the storage
     * step with the saved group and row, or clears them when access is still missing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            
            case 50: {    // write settings permission screen
                if (canWriteSettings()) {
                    // Both pending values must still be set; a cleared pair means the request was
                    // abandoned in the meantime.
                    if (pendingPermissionGroup != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSetSound(pendingPermissionGroup, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionGroup = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Handles the transport buttons. Play hands the list to the service and plays its current
	 * index, or 0 without a list. Pause and stop forward to the service. Previous and next go to
	 * the service only when it holds this list; otherwise they just move the list's own cursor and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		switch (v.getId()) {
			case R.id.play :
			{
				// Nothing happens for play, pause or stop until the audio service is bound.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
		            startService(intent);
		            getAnalyticsEvent();
		            getActivityTitleForAnalytics();
				}
			}
			break;
			case R.id.pause :
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case R.id.stop :
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case R.id.prev :
			{
				// When the service holds another list, previous only moves this list's selection
				// without starting playback.
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
	            }
				else {
					if (playlist != null) {
						playlist.previous();
		
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
		    break;
			case R.id.next :
			{
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
		
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode, and
			// shows which state is now on.
			case R.id.indicator_shuffle:
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(mode, message);
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(mode, message);
				}
			}
			break;
			case R.id.indicator_repeat :
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
				// when there is no list.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
			}
			break;
		}
	}
	
	/**
	 * Sets up the list view, restores track info and refresh state after recreation, reads
	 * auto-play extras, and then obtains the playlist. When the manager is idle and the list is
	 * expandable, a LOAD request is sent and the result arrives later by broadcast. When it is not
	 * expandable, the list is built from resources and shown at once. When the manager is already
	 * busy, only progress is restored.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1602964820_bee006afa3_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A local copy that starts false; a restored lookup in progress, trackInfoItem non-null,
        // also counts as showing track info so no expansion is requested.
        boolean showingTrackInfo = false;
        
        if (swatchColor == -1) {
            swatchColor = AppUtils.getCategoryId(this);
        }

        if (savedInstanceState != null) {
        	
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	this.showingTrackInfo = showingTrackInfo;
        	
        	// These keys mirror those written in onSaveInstanceState; a missing bundle leaves
        	// every field at its default.
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setStatusText(statusText);
        	}
        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        boolean startedFromNotification = false;
        
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is wanted only on a first launch that was not opened from a
        // notification.
        autoPlayPending = (savedInstanceState == null) && !startedFromNotification;

        // The playlist is not loaded again while the playlist manager is
        // already loading or expanding it.
        
        boolean expanding = Podcast_1602964820_bee006afa3_PlaylistManager.isLoadingOrExpanding(this);

        // The playlist is loaded only when the manager is not already loading or expanding.
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1602964820_bee006afa3_track_types,
                    R.array.Podcast_1602964820_bee006afa3_track_files);
            // An expandable list is loaded from the JSON file by the manager. The maxAge of
            // 86400000 ms, 24 × 60 × 60 × 1000, lets a saved file up to a day old be used; while
            // track info is shown it stays 0.
            if (playlistExpandable) {
                boolean bExpand = false;
                refreshNeeded = true;
                
                if (!showingTrackInfo) {
                	bExpand = true;
                }

                // Expanding or loading asynchronously in background, list view will be 
                // refreshed when PlaylistManager broadcasts result of loading/expanding

    			long maxAge = 0;	// while track info is shown
    			if (bExpand) {
    			    maxAge = 86400000; 	// 24 hours
    			}
                Intent loadIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3.PlaylistManager.action.LOAD", null, this, Podcast_1602964820_bee006afa3_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602964820_bee006afa3_playlist.json");
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else {
                // A fixed list is built synchronously from the four resource arrays and shown
                // immediately; refreshList also handles auto-play if the service is already bound.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast_1602964820_bee006afa3/podcast_playlist_30";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast_1602964820_bee006afa3_track_files,
                        R.array.Podcast_1602964820_bee006afa3_track_titles,
                        R.array.Podcast_1602964820_bee006afa3_track_descriptions,
                        R.array.Podcast_1602964820_bee006afa3_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3_Episode";
        		playlist = resourceBuilder.build();

	            refreshList();
	        }
        }
		else {
        	// After recreation the saved playlistExpandable is kept; on a fresh start it is
        	// computed so the refresh item can appear.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1602964820_bee006afa3_track_types,
                        R.array.Podcast_1602964820_bee006afa3_track_files);
                refreshNeeded = playlistExpandable;
        	}
            // Expansion in progress is shown as refresh progress, deferred until the menu item
            // exists if needed.
            if (Podcast_1602964820_bee006afa3_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        
        // Requires the window service; the display's rotation is read once and stored.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }
	
	/**
	 * Builds the managed dialogs. Id 2 is the track info dialog, whose inflated view is kept in
	 * trackInfoView for onPrepareDialog; OK and cancel both clear showingTrackInfo. Id 3 is an
	 * indeterminate progress dialog whose cancel also cancels the running lookup.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        
        Dialog dialog = null;
        ProgressDialog progressDialog;
        
        switch (id) {

	        case 2 : {    // track info
	            // Inflated without a parent because the AlertDialog provides its own container.
	            trackInfoView = LayoutInflater.from(Podcast_1602964820_bee006afa3.this).inflate(R.layout.audio_track_info, null);
	            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
	                new DialogInterface.OnClickListener() {
	
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        showingTrackInfo = false;
	                    }
	                }).setOnCancelListener(
	                new DialogInterface.OnCancelListener() {
	
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                    	showingTrackInfo = false;
	                    }
	                }).create();
	        }
	        break;
	        
	        case 3 : {    // getting track info
	        	
	            // Created only once per managed id until removeDialog(3) discards it;
	            // onPrepareDialog starts the lookup on each showing.
	            progressDialog = new ProgressDialog(this);
	            dialog = progressDialog;
	            
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    				// Cancelling drops the task and item and removes the dialog, so the next
	    				// request starts a new lookup in a new dialog.
	    				if (trackInfoTask != null) {
	    					trackInfoTask.cancel(true);
				    		trackInfoTask = null;
				    		trackInfoItem = null;
						    removeDialog(3);
	    	    		}
	    			}
				});
	        }
	        break;
	        
	        default : {
	            dialog = super.onCreateDialog(id);
	        }
	        break;
	    }
        
        return dialog;
    }
	
	/**
	 * Keeps or removes the share and refresh items. The refresh item stays only when
	 * refreshNeeded, and its reference is stored so progress requested earlier through
	 * progressPending can be shown now.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

		// The refresh item is stored before showRefreshProgress runs, so the replayed progress
		// expands it instead of setting progressPending again.
		if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
            	showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }
    
    /**
     * Cancels any running track info lookup and drops the service reference; onStop has already
     * unbound the services by this point in the lifecycle.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	
    	trackInfoItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }
    
    /**
     * Handles options items. Items that open another screen set intent, which is started once at
     * the end; handled also becomes true when any other branch acts, and everything else goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

    	boolean handled = false;
        
    	Intent intent = null;
    	
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track :
            {
                // Opens the episode screen only when the service holds this list and it has a
                // current index; otherwise a toast says there is no current track.
                if (playlist != null && audioService != null) {
                    boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentList && currentTrack != -1) {
                        
                        intent = new Intent(this, Podcast_1602964820_bee006afa3_Episode.class);       
                        
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);

						Podcast_1602964820_bee006afa3_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                
                handled = true;
            }
            break;
            // The shuffle and repeat items act only when a list exists; otherwise they fall
            // through to the superclass.
            case R.id.shuffle_mode_off :
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.shuffle_mode_on :
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off :
            {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    
                    setRepeatMode(repeatMode, null);

					handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all :
            {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    
                    setRepeatMode(repeatMode, null);

					handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single :
            {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    
                    setRepeatMode(repeatMode, null);

					handled = true;
                }
            }
            break;
        	// The scroll position is saved before expanding, so refreshList can restore it when
        	// the expanded list arrives.
        	case R.id.refresh :
        	{
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
                getActivityTitleForAnalytics();
				handled = true;
        	}
        	break;
        	case R.id.preferences :
        	{
        		intent = new Intent(this, PodcastPreferences.class);
        	}
        	break;
        	case R.id.share :
        	{
        		String str = "";
        		
        		// While the service is active the text comes from the service; otherwise it is
        		// built from the list's current item.
        		if (audioService != null && audioService.isActive()) {

        			String title = audioService.getNowPlayingText();
        			// A title equal to the no_track string counts as no title. Example: title
        			// "Show" and uri "u" give listening_to("Show") followed by " u".
        			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
        			    str = getString(R.string.listening_to, title);
        			}
					
        		    // The uri is appended even without a title, leaving just the uri in that case.
        		    AudioItem item = audioService.getCurrentItem();
        		    if (item != null) {
        		    	if (str.length() > 0) {
        		            str += " ";
        		        }
        		    	str += item.uri;
        		    }
        		}
        		else if (playlist != null) {
        		    // Without a current index no text is built, so the app-name fallback below is
        		    // used.
        		    if (playlist.getCurrentIndex() != -1) {
        		        AudioItem item = playlist.getCurrentItem();

                        str = buildNowPlayingText(item);
                    }
        		}
        		
        		if (str.length() == 0) {
        		    str = getString(R.string.listening_to, AppUtils.getAppName(this, swatchColor));
        		}

				intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, str);
        	}
        	break;
            case R.id.stop :
            {
            	if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
            }
            break;
        }

    	// Preferences and share both leave through this single startActivity.
    	if (intent != null) {
	        startActivity(intent);
	
			handled = true;
	    }

        return handled || super.onOptionsItemSelected(menuItem);
    }    
 	
	/**
	 * The scroll position is saved on every pause, so returning from another screen or a restart
	 * restores it.
	 */
	@Override
    public void onPause() {
        
        super.onPause();
        
        saveListPosition();
        
        retainingInstance = false;
    }
	
	/**
	 * Fills the managed dialogs each time they are shown. Id 2 copies the saved fields into the
	 * view, hiding each section's heading, divider and text when its value is empty; the title
	 * always shows, using track_has_no_title when empty. Id 3 starts a lookup for trackInfoItem,
	 * or removes itself when there is none.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        
	        case 2 : {    // track info
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
		            if (textView != null) {
		                // The title section has no hidden state; an empty or missing title shows
		                // the fallback string.
		                String title = trackInfoTitle;
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
		                textView.setText(title);
		            }
		            
		            // Artist, album, year, stream statistics and description follow one pattern:
		            // visible heading, line and text for a non-empty value, all three GONE
		            // otherwise.
		            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		            View artistLine = trackInfoView.findViewById(R.id.artist_line);
		            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		                if (artistHeading != null) {
		                	artistHeading.setVisibility(View.VISIBLE);
		                }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                        	textView.setText(trackInfoArtist);
		                	textView.setVisibility(View.VISIBLE);
		                }
		            }
		            else {
		                if (artistHeading != null) {
                    		artistHeading.setVisibility(View.GONE);
                    	}
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                    	if (textView != null) {
                    		textView.setVisibility(View.GONE);
                    	}
		            }
		            
		            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		            View albumLine = trackInfoView.findViewById(R.id.album_line);
		            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
		            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		                if (albumHeading != null) {
		                	albumHeading.setVisibility(View.VISIBLE);
		                }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                        	textView.setText(trackInfoAlbum);
		                	textView.setVisibility(View.VISIBLE);
		                }
		            }
		            else {
		                if (albumHeading != null) {
                    		albumHeading.setVisibility(View.GONE);
                    	}
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                    	if (textView != null) {
                    		textView.setVisibility(View.GONE);
                    	}
		            }
		            
		            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		            View yearLine = trackInfoView.findViewById(R.id.year_line);
		            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
		            if (trackInfoYear != null && trackInfoYear.length() > 0) {
		                if (yearHeading != null) {
		                	yearHeading.setVisibility(View.VISIBLE);
		                }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                        	textView.setText(trackInfoYear);
		                	textView.setVisibility(View.VISIBLE);
		                }
		            }
		            else {
		                if (yearHeading != null) {
                    		yearHeading.setVisibility(View.GONE);
                    	}
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                    	if (textView != null) {
                    		textView.setVisibility(View.GONE);
                    	}
		            }
		            
		            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		                if (shoutcastHeading != null) {
		                	shoutcastHeading.setVisibility(View.VISIBLE);
		                }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                        	textView.setText(trackInfoShoutcast);
		                	textView.setVisibility(View.VISIBLE);
		                }
		            }
		            else {
		                if (shoutcastHeading != null) {
                    		shoutcastHeading.setVisibility(View.GONE);
                    	}
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                    	if (textView != null) {
                    		textView.setVisibility(View.GONE);
                    	}
		            }
		            
		            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
		            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		                if (descriptionHeading != null) {
		                	descriptionHeading.setVisibility(View.VISIBLE);
		                }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                        	textView.setText(trackInfoDescription);
		                	textView.setVisibility(View.VISIBLE);
		                	
		                	// The scroll offset is applied in a posted runnable so it runs after
		                	// the text set above, restoring where the user was after recreation.
		                	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		                	if (scrollView != null) {
		                		scrollView.post(new Runnable() {     
		                		    @Override
		                		    public void run() {    
		                		        scrollView.scrollTo(0, trackInfoScrollY);
		                		    }
		                		});     
		                	}
		                }
		            }
		            else {
		                if (descriptionHeading != null) {
                    		descriptionHeading.setVisibility(View.GONE);
                    	}
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                    	if (textView != null) {
                    		textView.setVisibility(View.GONE);
                    	}
		            }
				}
			}
			break;
        	
	        // Chooses the lookup by item type and keeps it in trackInfoTask so it can be
	        // cancelled; each result leads to showTrackInfo or to the track info callback class.
	        case 3 : {    // getting track info
	        	if (trackInfoItem != null) {
	        		
	        		final AudioItem item = trackInfoItem;
	        		
	        		// Live streams go through StreamInfoTask, unless the uri matches lastBadHtml,
	        		// in which case the info is shown at once with empty metadata.
	        		if (item.type.isLiveStream()) {
	        			if (isNewHtml(item.uri)) {
	        				trackInfoItem = item;
	        				InfoCallback callbacks = new InfoCallback() {
	        					@Override
					            public void onMetadata(StreamMetadata result) {
	        						showTrackInfo(item, result);
					            }
				        	};
				        	
				        	StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
				        	trackInfoTask = streamInfoTask;
				        	streamInfoTask.execute(new String[]{item.uri});
	        			}
	        			else {
	        				showTrackInfo(item, StreamMetadata.empty());
	        			}
	        		}
	        		else {
	        			trackInfoItem = item;
	        			InfoCallback callbacks = new InfoCallback() {
        					@Override
				            public void onTrackInfo(TrackInfo result) {
        						new Podcast_1602964820_bee006afa3_TrackInfoCallback(Podcast_1602964820_bee006afa3.this, item).onTrackInfo(result);
				            }
			        	};

			        	// Bundled assets are read through an AssetFileDescriptor, while all other
			        	// items are looked up by uri with UrlInfoTask.
			        	if (item.isAsset()) {
			        		AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
			        		trackInfoTask = assetInfoTask;
			        		try {
			        			String uri = item.uri;
			        			// A non-empty folder is prefixed to the asset path. Example:
			        			// folder "pods" and uri "ep.mp3" open "pods/ep.mp3" from the
			        			// assets.
			        			String folderUri = playlist != null ? playlist.folder : null;
    							if (folderUri != null && !"".equals(folderUri)) {
    	        					uri = folderUri + "/" + uri;
    	        				}
			        			assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
			        		}
			        		catch (IOException e) {
			        			e.printStackTrace();
			        			
			        			// When the asset cannot be opened, the lookup is abandoned and the
			        			// info dialog is shown from the item alone with empty metadata.
			        			trackInfoTask = null;
			    	    		trackInfoItem = null;
			        			
			        			if (handler != null) {
			        		        handler.post(new Runnable () {
			                	            
			                	            @Override
			                	            public void run() {
			                	            	showTrackInfo(item, StreamMetadata.empty());
			                	           }
			                	        });
			        		    }
			        		}
			        	}
			        	else {
			        		UrlInfoTask urlInfoTask = new UrlInfoTask(callbacks);
			        		trackInfoTask = urlInfoTask;
			        		urlInfoTask.execute(new String[]{item.uri});
			        	}
	        		}
	        	}
	        	else {
	        		// The removal is posted, not done directly, because the dialog is still being
	        		// prepared when this runs.
	        		if (handler != null) {
	        	        handler.post(new Runnable () {
	                        
	                        @Override
	                        public void run() {
	                        	removeDialog(3);
	                        }
	                    });
	                }
	        	}
	        }
	        break;
        }
    }
    
    /**
     * "Go to current track" is visible only when the service holds this list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
        MenuItem currentTrackItem;

        currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            
            boolean visible = false;

            if (playlist != null && audioService != null) {
            	boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
            	if (currentList && currentTrack != -1) {
            		visible = true;
            	}
            }
			
			currentTrackItem.setVisible(visible);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1, 2 and 3 are the sound groups used by requestStorageAndSetSound; a grant
     * calls setAsSound for the saved row and type, while a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        
        switch (requestCode) {
            case 1: {    // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {    // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {    // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // The pending pair is cleared after every result, granted, denied or unknown.
        pendingPermissionGroup = -1;
        pendingTrackIndex = -1;
    }
	
	/**
	 * AdManager is told about the restart only for expandable lists.
	 */
	@Override
    protected void onRestart() {
        
        super.onRestart();
        
        if (playlistExpandable) {
        	AdManager.onActivityRestart();
        }
    }
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() {

        super.onResume();
    }
    
    /**
     * Marks that the instance is being carried over a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        
        retainingInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the track info fields, refresh flags and status text under the keys onCreate reads
     * back. The item being looked up is saved only when a lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    	super.onSaveInstanceState(outState);
    	
    	if (trackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	// The description's scroll offset is captured only while the info dialog is showing;
    	// onPrepareDialog reapplies it.
    	if (showingTrackInfo && trackInfoView != null) {
    		View textView = trackInfoView.findViewById(R.id.scrollview);
	    	if (textView != null) {
	    		trackInfoScrollY = textView.getScrollY();
	    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
    	}
    	
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four
     * receivers. onStop undoes each of these, so every start/stop pair leaves nothing registered.
     */
    @Override
    public void onStart() {

        super.onStart();
        
        // The preference is read here so a change made in the preferences screen applies on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // The audio service is only bound, with BIND_AUTO_CREATE creating it if needed; the
        // PLAYER_TYPE extra is the same value 2 used throughout.
        if (!serviceBound && !serviceBindRequested) {
	        serviceBindRequested = true;
	        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
		
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheStartRequested) {
        	cacheStartRequested = true;
        	Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        	startService(intent);
        	bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
        	// An already bound cache service is pointed at the same two cache files again.
        	if (cacheServiceBound && cacheService != null) {
        		cacheService.setActiveFile("audio_cache.dat");
        		cacheService.preloadFile("Podcast_1602964820_bee006afa3_cache.dat");
        	}
        }
        
        // Cache broadcasts cover download, status, deletion, file loading, cancellation and
        // errors, all delivered to AudioCacheServiceReceiver.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        if (playlistReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }
	
	/**
	 * Tears down in a fixed order: save the list unless the manager is saving or expanding, cancel
	 * the sync task, unbind the audio service, detach the cache from the adapter, request a cache
	 * save, unbind the cache service, unregister the receivers, drop cached views and hide
	 * progress.
	 */
	@Override
    public void onStop() {
		
        super.onStop();

        // Skipped while the manager is saving or expanding, so two writes of the same file are not
        // started at once.
        if (playlistExpandable) {
            if (!Podcast_1602964820_bee006afa3_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        // Cancelling with true interrupts the background thread, and a cancelled task skips its
        // redraw in onPostExecute.
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        
        // serviceBindRequested is reset too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        // The adapter must stop reading the cache before the cache service is unbound below.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
        	adapter.setCache((CacheSnapshot)null);
        }
        
        // Called before cacheService is set to null, so the save request still has the bound
        // service.
        AudioCacheService.requestSave(this, cacheService);
        
        if (cacheServiceBound) {
        	unbindService(cacheConnection);
        	cacheServiceBound = false;
        	cacheStartRequested = false;
        	cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Views are dropped so the next use looks them up again after the activity returns.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

	/**
	 * A color of -1 means no swatch and leaves toolbarColor unchanged.
	 */
	@Override
    protected void onToolbarSwatchReady(int color, int population) {
        if (color != -1) {
            toolbarColor = color;
        }
    }
	
	@Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the current one, is
     * synced into the service and shown. A failed load falls back to expansion. An expansion error
     * only hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {

            String action = data.getAction();

            // Whether the service gets the new list is decided before the list is replaced: it
            // does when it has no list or already holds this one.
            if ("com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean currentPlaylist = false;

				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    currentPlaylist = true;
                }

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the list is replaced, so the new list keeps the old list's shuffle
				// mode while repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static current-playlist slot
                // rather than in the broadcast.
                Playlist loadedPlaylist = Podcast_1602964820_bee006afa3_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // A loaded list is written back to the JSON file; the expanded path below
                    // skips this because expansion was asked to save afterwards.
                    savePlaylist();

                    // audioService is known to be non-null here, because currentPlaylist was only
                    // set true after that check.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When no saved list can be loaded, the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean currentPlaylist = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    currentPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Handled like a loaded list, plus hiding the refresh progress even when no list
                // came back.
                Playlist expandedPlaylist = Podcast_1602964820_bee006afa3_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
						audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                
                hideRefreshProgress();
        	}
        	else if ("com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3.PlaylistManager.broadcast.ERROR".equals(action)) {
                
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name outside the
                // enum; only ERROR_EXPANDING changes anything here.
                String str = data.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (str != null) {
                    
                    PlaylistStatus status = PlaylistStatus.valueOf(str);
                    switch (status) {
                        case ERROR_EXPANDING :
                        {
                            hideRefreshProgress();
                        }
                        break;
                        default :
                        break;
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {

            String action = data.getAction();

            if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Reacts to cache service broadcasts: status changes redraw the rows, a deleted file of this
     * list shows a toast, a loaded cache file for this activity triggers a new sync and redraw,
     * and an error shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent data) {
            
            String action = data.getAction();
            
            // Any status change redraws every row, since the broadcast handling here does not
            // narrow it to one track.
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		"com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                
            	String fromFile = data.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

            	if (fromFile != null && fromFile.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromFile);
            	}
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {

				// The toast appears only when the deleted uri belongs to a track of the current
				// list.
				String fromFile = data.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

				if (fromFile != null && fromFile.length() > 0 && playlist != null) {
					int trackIndex = playlist.indexOfUri(fromFile);
					if (trackIndex != -1) {
                        Toast.makeText(Podcast_1602964820_bee006afa3.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                                .show();
                    }
                }
			}
		    else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
            	
            	// Only the two cache files selected in onStart and the cache connection trigger a
            	// new sync.
            	String fileName = data.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
            	if (fileName != null) {
            		if (fileName.equals("audio_cache.dat") ||
            				fileName.equals("Podcast_1602964820_bee006afa3_cache.dat")) {
		            	
            			cacheSyncTask = new CacheSyncTask();
            	    	if (cacheSyncTask != null) {
            	    		cacheSyncTask.execute();
            	    	}
            			
		                RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                if (adapter != null) {
		                	adapter.notifyDataSetChanged();
		                }
            		}
            	}
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                
				// An error without a message, or with an empty one, is ignored.
				String str = data.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (str != null && str.length() > 0) {
                    Toast.makeText(Podcast_1602964820_bee006afa3.this, str, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts, but only while the service holds this activity's list:
     * state changes redraw rows, position updates move the seek bar and time label, and errors
     * become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent data) {
            
            String action = data.getAction();
            
            // refresh only if the current list is the one assigned to the service
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            
            // The state and player type extras are read but the reaction is the same for every
            // state: a full redraw.
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                
                String stateStr = data.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int typeInt = data.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                
                // The seek bar is looked up lazily because onStop drops the reference.
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = data.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    // The maximum is refreshed on every update, so a change of track and duration
                    // is picked up without a separate broadcast.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the status text.
                String str = data.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (str != null) {
                    setStatusText(str);
                }
            }
        }
    }
    
    /**
     * Reconciles cache entries with the files on storage and with the service's playback, on a
     * background thread. It reads the activity's playlist and audioService fields
     * directly, so either can change while it runs.
     */
    final class CacheSyncTask extends AsyncTask {
    	
    	public CacheSyncTask() {
    	}
    	
    	/**
    	 * Walks every item of the current list while the task is not cancelled and returns true
    	 * when any cache entry changed, which makes onPostExecute redraw the rows. With the audio
    	 * service bound it also corrects playback statuses; without it only files and flags are
    	 * reconciled.
    	 */
    	@Override
	    protected Object doInBackground(Object... params) {
			
			boolean refresh = false;
			
			// Copied once into a local, so onStop clearing the field during the run cannot null
			// the reference in the middle of the loop.
			final AudioCacheService cacheService = Podcast_1602964820_bee006afa3.this.cacheService;
			if (playlist != null && cacheService != null) {
				
				// Read once per run; when the storage check fails, every downloaded entry is
				// treated as missing.
				boolean sdCardHasSpace = StorageUtils.isAvailable();
		        boolean backgroundDataEnabled = StorageUtils.isDownloadAllowed();
				
		        if (audioService != null) {
		        	boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentTrack = null;
	        		
					// When the service holds another list, an empty item is compared against
					// instead, so no row counts as current.
					if (currentList) {
	        			currentTrack = audioService.getCurrentItem();
	        		}
	        		else {
	        			currentTrack = AudioItem.empty();
	        		}
	        		
					// isCancelled is checked before each item so a cancel in onStop ends the loop
					// early.
					int numItems = playlist.size();
			        for (int i = 0; i < numItems; i++) {
			        	
			        	if (isCancelled()) {
			        		break;
			        	}
			        	
						AudioItem item = playlist.getItem(i);
			        	if (item != null) {
			        		String uri = item.uri;
				    		boolean isCurrentTrack = item.isSameAs(currentTrack);
				    		
				    		// Only entries the cache already knows are touched; items absent from
				    		// the cache are left alone.
				    		if (cacheService.isInCache(uri)) {
				    			
				    			CacheItem file = cacheService.getCacheItem(uri);
								// An entry flagged as downloaded whose file is gone, or that
								// cannot be checked, has its flag cleared.
								if (file.downloaded) {
				    				boolean found = sdCardHasSpace && cachedFileExists(cacheService, file.fileName);
				        			
		        					if (!found) {
		    	    					cacheService.setFlag(uri, false);
			        					refresh = true;
		    	    				}	        			
				        		}
				        		else if (file.status == CacheItem.CacheStatus.DOWNLOADED) {
			    					// A DOWNLOADED status without the flag is repaired: the flag
			    					// is set when the file exists, otherwise the status falls back
			    					// to NONE; either way the rows are redrawn.
			    					boolean found = sdCardHasSpace && cachedFileExists(cacheService, file.fileName);
				        			
		        					if (found) {
				        				cacheService.setFlag(uri, true);
				        			}
				        			else {
				        				cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
				        			}
		    	    			
		    	    				refresh = true;
				        		}
				        				
		        				// Read from the entry fetched before any setStatus calls above, so
		        				// it is the status at the start of this item.
		        				CacheItem.CacheStatus status = file.status;
					    	    			
		        				// Queued downloads are resumed when background downloads are
		        				// allowed, but only for remote tracks that are not live streams.
		        				if (backgroundDataEnabled && status == CacheItem.CacheStatus.QUEUED) {
		        					if (item.isRemote() && !item.type.isLiveStream()) {
		        						cacheService.download(item.uri, false);
			        				}
			        			}
			        			else if (status == CacheItem.CacheStatus.PLAYING ||
			        					status == CacheItem.CacheStatus.STREAMING) {
			        				// A PLAYING or STREAMING status left on a row the service is
			        				// not playing is reset to STOPPED.
			        				if (!currentList || !isCurrentTrack) {
			        					cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
			        					refresh = true;
			        				}
			    	    		}
				        	}
							
			    			// The current row's status is set from the service: STREAMING or
			    			// PLAYING while playing, depending on isStreaming, and PAUSED while
			    			// paused. This runs for the current row even when the cache has no
			    			// entry for it.
			    			if (currentList && isCurrentTrack) {
			    				if (audioService.isPlaying()) {
			    					if (audioService.isStreaming()) {
			    						cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
		        						refresh = true;
			    					}
			    					else {
				        				cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
				        				refresh = true;
		        					}	        				
			    				}
			    				else if (audioService.isPaused()) {
			    					cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
			    					refresh = true;
			    				}
				    		}
				    	}
			        }
				}
				else {
		    		// Without the audio service only the downloaded flag and file reconciliation
		    		// run; playback statuses are left as they are.
		    		int numItems = playlist.size();
		        	for (int i = 0; i < numItems; i++) {
		        	
		        		if (isCancelled()) {
		        			break;
		        		}
		        	
						AudioItem item = playlist.getItem(i);
		        		if (item != null) {
		        			String uri = item.uri;
			    		
		        			if (cacheService.isInCache(uri)) {
			    			
			    				CacheItem file = cacheService.getCacheItem(uri);
								if (file.downloaded) {
			    					boolean found = sdCardHasSpace && cachedFileExists(cacheService, file.fileName);
				        			
		        					if (!found) {
		    	    					cacheService.setFlag(uri, false);
			        					refresh = true;
		    	    				}	        			
				        		}
				        		else if (file.status == CacheItem.CacheStatus.DOWNLOADED) {
			    					boolean found = sdCardHasSpace && cachedFileExists(cacheService, file.fileName);
				        			
		        					if (found) {
				        				cacheService.setFlag(uri, true);
				        			}
				        			else {
				        				cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
				        			}
		    	    			
		    	    				refresh = true;
				        		}
				        	}
		        		}
		        	}
				}
		    }
			else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			
			return refresh;
	    }
	    
	    /**
	     * Runs on the UI thread after doInBackground.
	     */
	    @Override
		protected void onPostExecute(Object object) {
			
	    	// The Boolean comes from doInBackground's return value; a cancelled task never
	    	// redraws.
	    	Boolean refresh = (Boolean)object;
	    	if (!isCancelled()) {
	    	    if (refresh) {
	    	    	if (recyclerView != null) {
	    	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null) {
							adapter.notifyDataSetChanged();
		    			}
		    		}
		        }
	    	}
		}
		
		@Override
		protected void onCancelled() {
		}
    }

}
