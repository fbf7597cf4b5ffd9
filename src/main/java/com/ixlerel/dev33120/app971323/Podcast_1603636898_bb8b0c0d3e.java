/*
 * Activity that lists the episodes of one podcast in a RecyclerView, plays them through a bound
 * AudioService and tracks downloads through a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or asks the playlist manager service to load a saved JSON
 * copy; the answer comes back as a local broadcast to PlaylistManagerReceiver, which swaps in the
 * new list, syncs it into the audio service and redraws. onStart binds both services and registers
 * four local receivers, and onStop saves, unbinds and unregisters them, so code that touches
 * audioService or audioCacheService must cope with null in between. Taps, row context menus and
 * options menu items become service intents, while CacheUpdateTask checks each item's cache status
 * against files on disk and the current playback.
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
 * refreshList passes this activity to PlaylistAdapter as its first three constructor arguments.
 * Row taps therefore arrive in onEpisodeClick and row context menus are built in
 * onCreateItemContextMenu. Player buttons wired to this listener arrive in onClick.
 */
public class Podcast_1603636898_bb8b0c0d3e extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this activity shares one checker. It is read only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

    // Toolbar
    private String statusText;

    // Services
    private AudioService audioService;
    /**
     * Created in onStart and unregistered and nulled in onStop. The null check in onStart stops
     * the same receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by the connection callback. onServiceDisconnected clears it, but the audioService
     * reference stays until onDestroy.
     */
    private boolean audioServiceBound = false;
    /**
     * True from the bindService call until onStop. With audioServiceBound, it stops onStart and
     * playTrack from binding again while a bind is still pending.
     */
    private boolean audioServiceBinding = false;

    /**
     * The bound cache service. onStop sets it to null, so each use checks for null or goes through
     * the cache service's intents.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced each time a service connects or a cache file finishes loading. Only the most recent
     * instance is held, and onStop cancels that one.
     */
    private CacheUpdateTask cacheUpdateTask;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView, and onPrepareDialog applies it again.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by showTrackInfo or restored from saved state, then read
     * by onPrepareDialog for dialog 2. An empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. While it is non-null, onSaveInstanceState stores
     * it under "GettingTrackInfo" and onCreate treats the info dialog as showing. showTrackInfo
     * and the cancel handler clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. Cancelling the progress dialog and onDestroy both cancel it.
     * showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose metadata lookup returned null or the empty sentinel.
     * isNewHtml uses it to skip asking that stream again. volatile makes a write from one thread
     * visible to reads on any other.
     */
    volatile String lastBadHtml;

    // List, layout, etc.
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. refreshList
     * or onServiceConnected clears it, whichever first sees both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation recorded in onCreate; -1 means it could not be read.
     */
    private int initialRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playlist
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it. It is also saved across rotation as "StartProgressWhenActionReady".
     */
    private boolean refreshProgressShown;
    /**
     * Whether the options menu keeps the refresh item. Only expandable playlists set it.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog (id 2) should be visible. Its OK and cancel handlers clear
     * it. It is saved as "ShowingTrackInfo" so the dialog can be rebuilt after rotation.
     */
    boolean trackInfoShowing;

    /**
     * Static and true, so onCreateItemContextMenu offers download entries for remote items that
     * are not yet cached.
     */
    private static boolean downloadMenuEnabled = true;

    // Player
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * -1 means unset. onCreate fills it from AppUtils.getCategoryId. Share text falls back to the
     * app name looked up with it when no track can be described.
     */
    int fallbackTitleId = -1;

    /**
     * pendingMediaType and pendingItemIndex keep a ringtone request (type 1, 2 or 3 and the row
     * position) alive across the permission dialog and the write-settings screen. -1 means no
     * request is pending. Every cancel or completion path resets both.
     */
    private int pendingMediaType = -1;
    private int pendingItemIndex = -1;

    private int toolbarSwatch;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object is reused by the repeat and shuffle setters, so quick repeated taps change
     * the shown text instead of stacking new toasts.
     */
    private Toast toast = null;
    private int lastSwatchColor = -536870913;
    private int defaultSwatchColor = -536870913;

    /**
     * Same bound/binding pair as the audio service, for the cache service connection.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * With these three flags false, context menu groups 1, 2 and 3 do nothing. shareEnabled adds
     * the share entry (group 4) to each row's menu and lets it run.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share action and pins it to the toolbar with
     * its icon.
     */
    private boolean showShareAction = true;

    /**
     * Flipped on every run of blinkRunnable to toggle the current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run there. Metadata
     * callbacks use it to touch dialogs from the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. An explicit index wins
     * over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean configChanging;



    /*
        Service control
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, and get() gives the instance. That
            // instance may be null, which the check below covers.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            // Nothing more happens until both the playlist and the service are known. If the
            // playlist loads later, refreshList does the auto-play instead.
            if (playlist != null && audioService != null) {
                // See if there is an updated playlist loaded.
                Playlist serviceList = audioService.getPlaylist();
                // An idle service with no list simply takes this one. If a different playlist is
                // loaded in the service, neither list changes here.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Once the service is known, cache statuses can be checked against real playback,
                // such as PLAYING or PAUSED on the current item.
                cacheUpdateTask = new CacheUpdateTask();
                if (cacheUpdateTask != null) {
                    cacheUpdateTask.execute();
                }
                // An explicit track from the intent takes priority over default auto-play. Both
                // are cleared so a later reconnect does not start playback again. Auto-play never
                // interrupts playback, as in refreshList.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(serviceList));
                // Both flags are cleared even when canAutoPlay is false, so playback never starts
                // later on a reconnect.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so goto_current_track's visibility reflects the newly
            // bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Once connected, the cache service is given its files, attached to the adapter so rows can
     * show download state, and a cache pass is started.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // Two cache files are used: a shared one set as active and this activity's own file
            // preloaded. AudioCacheServiceReceiver reacts to a LOADED broadcast for either name by
            // running another cache pass.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1603636898_bb8b0c0d3e_cache.dat");

            // If the service is already playing this playlist, it is marked active again.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // recyclerView is set in onCreate, which runs before onStart binds, so it is available
            // here.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheUpdateTask = new CacheUpdateTask();
            if (cacheUpdateTask != null) {
                cacheUpdateTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter drops its cache so rows stop reading state from a service that has gone
            // away.
            audioCacheBound = false;
            cacheListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each run flips the current time view between visible and invisible. It does nothing until
     * currentTimeView has been found.
     */
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service's current position. It posts itself again
     * every 1000 ms, and only while the service is playing, so it stops after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                String time = "0:00";

                // A position of -1 shows "0:00" as the time and passes -1 to the seek bar.
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.formatMillis(position);
                } else {
                    seekBar.setProgress(position);
                }
                // The time view is looked up lazily because it may not exist until the player
                // layout is shown.
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(time);
                }
                if (audioService.isPlaying()) {
                    // Posting on the seek bar keeps the next run on the UI thread.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Wraps the play intent for a service start that happens later. PendingIntent.getService with
     * flags 0 returns an existing matching PendingIntent with its old extras. Callers pass a fresh
     * RequestCodes.next() value, so each download keeps its own track index.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int fromPosition, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, fromPosition, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The intent holds everything the service needs to start this playlist at fromPosition without
     * the activity: track index, player type, playlist id, the manager's action prefix, an
     * optional title, and a PendingIntent that asks the playlist manager to load the saved JSON
     * playlist.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int fromPosition, String title) {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", fromPosition);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1603636898_bb8b0c0d3e_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra at all.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1603636898_bb8b0c0d3e_PlaylistManager.createLoadIntent(context,
                "Podcast_1603636898_bb8b0c0d3e_playlist.json");
        // The load PendingIntent also gets a new request code each time, so it is never merged
        // with an earlier one.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the static shared checker with the "material" key.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity title resource, the same one onCreate sets on the
        // toolbar.
        return getString(R.string.Podcast_1603636898_bb8b0c0d3e_activity_title);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int loadedSwatchColor, int defaultSwatchColor) {
        // A loaded color of -1 leaves toolbarSwatch unchanged.
        if (loadedSwatchColor != -1) {
            toolbarSwatch = loadedSwatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds share text from the item's fields and wraps it in the listening_to string. Example:
     * title "T", album "A", artist "R", no date gives "T (A, R) uri". Title "T" alone gives "T
     * uri". No title but a URI gives just the URI. A null item, or one with no title and no URI,
     * formats listening_to with an empty string.
     */
    private String describeAudioItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                description = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean albumPresent = (album != null && album.length() > 0);
                boolean artistPresent = (artist != null && artist.length() > 0);
                boolean yearPresent = (year != null && year.length() > 0);
                // The bracket is added only if at least one of album, artist or date is present.
                // Album comes first, then artist, then date, each joined by ", ".
                if (albumPresent || artistPresent || yearPresent) {
                    description += " (";
                    if (albumPresent) {
                        description += album;
                        if (artistPresent) {
                            description += ", " + artist;
                        }
                        if (yearPresent) {
                            // The date string is parsed by DateParser and shown as abbreviated
                            // month plus year, in the device locale.
                            Date yearDate = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this,
                                    yearDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
                        }
                    } else if (artistPresent) {
                        description += artist;
                        if (yearPresent) {
                            Date yearDate = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this,
                                    yearDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
                        }
                    } else if (yearPresent) {
                        Date yearDate = DateParser.parse(year);
                        description += DateUtils.formatDateTime(this,
                                yearDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
                    }
                    description += ")";
                }
                // The title is non-empty in this branch, so a space always separates the text from
                // the URI that follows.
                if (description.length() > 0) {
                    description += " ";
                }
                description += audioItem.uri;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets row index as a ringtone (type 1), notification sound (type 2) or alarm sound (type 3)
     * once storage permission is granted. The type is also used as the permission request code,
     * which lets onRequestPermissionsResult choose the sound type again from its requestCode.
     */
    private void setRingtoneWithPermission(int type, int index) {
        // Save the request since we won't get it back until the user has responded.
        pendingMediaType = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK keeps the stored request, for onRequestPermissionsResult
                                // to finish. Cancel or any other button forgets it.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingMediaType = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        ActivityCompat.requestPermissions(Podcast_1603636898_bb8b0c0d3e.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingMediaType);
                                        break;
                                    default:
                                        pendingMediaType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingMediaType = -1;
                                pendingItemIndex = -1;
                            }
                        };
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale, onClickListener, onCancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already granted, so the sound is set right away. Any type other than
            // 1, 2 or 3 is ignored.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // A finished request is cleared so a later onActivityResult does not repeat it.
            pendingMediaType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear the flag, so it is not
                                // reopened after rotation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                // Cancelling the wait stops the lookup and removes the dialog, so the next
                // showDialog(3) builds a new one and runs onPrepareDialog's lookup again.
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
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

    /**
     * Metadata callbacks call this with their result. The task and item are cleared at once so
     * onSaveInstanceState stops saving a pending lookup. The dialog work is posted to the handler,
     * so it runs on the handler's thread even if the callback came from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title;
                    String shoutcast = "";
                    // StreamMetadata.empty() is compared by identity, so only that sentinel or
                    // null means there is no stream data.
                    if (result != null && result != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. Example: item
                        // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + separator + separator + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // A non-zero status selects the online text. The lines that follow add
                        // listeners, peak, maximum and bitrate, each on its own line.
                        shoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those three
                    // sections for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // The progress dialog is removed first, then showDialog(2) runs
                    // onPrepareDialog, which copies the fields above into the view.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener is attached to both buttons, and it tells them apart by the which
     * argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                              DialogInterface.OnCancelListener cancelListener) {
        // Builds alert dialog and shows it
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns false for null or for the URI recorded in lastBadHtml, so that stream's lookup is
     * skipped.
     */
    boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app cannot yet write system settings. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult retries the stored
     * request when the user comes back.
     */
    private void requestWriteSettingsPermission(int mediaType, int index) {
        // Save the request since we won't get it back until the user has responded.
        pendingMediaType = mediaType;
        pendingItemIndex = index;

        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingMediaType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingMediaType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingMediaType = -1;
                        pendingItemIndex = -1;
                    }
                };
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, onClickListener, onCancelListener);
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, whichever exist, and
     * stores its name under "REPEAT_MODE" in a named preferences file. A null or empty toastText
     * shows nothing; the options menu passes null, while the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // The reused toast is created with empty text, then given the real text each time.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * The play order goes to the service and the local playlist, as setRepeatMode does with the
     * repeat mode. A null or empty toastText shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Stores the text and shows it in the track title view, looking the view up only when the
     * cached reference is null. playTrack and onStop reset that reference so a rebuilt layout is
     * found again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Keeps the service's playlist position when a freshly loaded copy of the same playlist replaces it.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing unless both the service and the loaded list exist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's list equals this activity's list, no position remapping is
                // needed. When it is a different playlist altogether, the method returns and the
                // service keeps its own list.
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Remember where we are.
                    int savedPosition = currentPlaylist.getCurrentIndex();
                    if (savedPosition == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(savedPosition), audioService.getCurrentItem())) {
                        // No match, so try to get item based on what is playing.
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null) {
                            // Example: the service played item X at index 3, but the fresh copy
                            // has X at index 5. indexOf finds 5, or indexOfUri finds it by URI if
                            // the item objects differ. If the service has no current item, the
                            // position becomes -1.
                            savedPosition = loadedPlaylist.indexOf(savedItem);
                            if (savedPosition == -1) {
                                // Couldn't find the same item, so match by file name.
                                savedPosition = loadedPlaylist.indexOfUri(savedItem.uri);
                            }
                        } else {
                            savedPosition = -1;
                        }
                    }
                    // An invalid or -1 position leaves the loaded list's own current index as it
                    // is.
                    if (loadedPlaylist.isValidIndex(savedPosition)) {
                        loadedPlaylist.setCurrentIndex(savedPosition);
                    }
                }
                // Update playlist state.
                loadedPlaylist.state = audioService.getPlaybackState();
            }
            // Move loaded playlist to the service and switch player to playlist mode.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Starts index from this playlist. The item is read from the adapter, so nothing plays if the
     * adapter is not yet set up or the service is not bound, though the local index still moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // Send playAudio with all info.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // Resumes from the saved position kept by the cache service. Example: a stored
                // progress of 90000 adds SEEK_TO 90000, while a negative value adds no extra and
                // playback starts from the beginning.
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Reset so the title view is looked up again after playback changes.
            titleView = null;
            // Binding here covers a play that happens before onStart's bind has completed.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid item, not a live
     * stream, and for ringtones a device with telephony. Each failure shows a specific toast and
     * stops. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int itemType) {
        Intent intent;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set a stream as a sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(itemType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony()) {
                        // Device has no telephony. Check if the item is a ringtone.
                        if (itemType == RingtoneManager.TYPE_RINGTONE) {
                            // Can't set a ringtone for the whole device in this case.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", itemType);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(itemType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager type constants to display names. Any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int itemType) {
        int soundNameId;
        switch (itemType) {
            case RingtoneManager.TYPE_RINGTONE :
                soundNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                soundNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                soundNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + itemType);
        }
        return getString(soundNameId);
    }

    /**
     * Returns the event name prefix for this activity.
     * @return the prefix string
     */
    private static String getEventPrefix() {
        // Builds "podcast_event" from the lower-cased activity type.
        return ("".concat("Podcast".toLowerCase())).concat("_event");
    }

    /**
     * Asks the playlist manager service to expand the playlist from the track resource arrays and
     * save the result to the JSON file. The outcome arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast in PlaylistManagerReceiver, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast_1603636898_bb8b0c0d3e_PlaylistManager.class);
        // The builder here is given no items; the manager receives the resource array ids through
        // the intent extras instead. The id, source, order and episode activity name match the
        // list onCreate builds.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1603636898_bb8b0c0d3e/podcast_playlist_18";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e_Episode";
        // Published through a static setter that the manager service reads, so it must be set
        // before startService.
        Podcast_1603636898_bb8b0c0d3e_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1603636898_bb8b0c0d3e_track_files);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1603636898_bb8b0c0d3e_track_titles);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1603636898_bb8b0c0d3e_track_descriptions);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1603636898_bb8b0c0d3e_track_types);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1603636898_bb8b0c0d3e_playlist.json");
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise gives it the current playlist and cache, then
     * restores the saved scroll position and handles any pending auto-play. Without a service the
     * auto-play flags stay set, so onServiceConnected can act on them later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast_1603636898_bb8b0c0d3e));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Same rule as onServiceConnected: start only when the service is stopped, or paused
            // on another playlist. An explicit track index comes first.
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before autoPlayPending is cleared.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The local playlist's order wins, then the service's, and SEQUENTIAL is the default when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, with a default of 0 (the top of
     * the list).
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True only when both exist and the service holds the same playlist as this activity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists for writing system settings, so the check is true
     * there.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony. A phone type of NONE (for example a
     * Wi-Fi-only tablet) counts as not.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present, the stored request runs again
     * through setRingtoneWithPermission; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    if (pendingMediaType != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingMediaType, pendingItemIndex);
                    }
                } else {
                    pendingMediaType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise refreshProgressShown
     * records the request, and onCreateOptionsMenu calls this again once the item exists.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshProgressShown = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            refreshProgressShown = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShown = false;
    }

    /**
     * The playlist is published through the manager's static setter before SAVE is sent, so the
     * service writes this list to the JSON file. The PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e.PlaylistManager.action.SAVE",
                null, this,
                Podcast_1603636898_bb8b0c0d3e_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1603636898_bb8b0c0d3e_playlist.json");
        Podcast_1603636898_bb8b0c0d3e_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators. Play, pause and stop go to
     * the service whenever it is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {

                case R.id.play:
                    if (audioService != null) {
                        // Play gives the service this playlist even if another list was loaded,
                        // and starts from this list's current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        // Send playAudio with all info.
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // While the service plays this playlist, previous and next are sent to the
                    // service. Otherwise only the local current index moves and the list is
                    // redrawn; nothing starts playing.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between the two orders, based on what getPlaybackOrder reports now.
                    if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                        String toastText = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(mode, toastText);
                    } else {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                        String toastText = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(mode, toastText);
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
                    // toast for each. With no playlist the mode counts as OFF, so a tap stores
                    // ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is handed over through the
     * manager's static setter, and the index through "TRACK_INDEX". CLEAR_TOP reuses an episode
     * screen already in the back stack. The launch is wrapped in a runnable and passed to
     * AdManager.runAfterAd.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1603636898_bb8b0c0d3e_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1603636898_bb8b0c0d3e_PlaylistManager.setCurrentPlaylist(playlist);
        IntentRunnable runnable = new IntentRunnable(this, intent);
        AdManager.runAfterAd(this, runnable);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text instead of
                        // hiding the row.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it happens after the new description text
                                // has been laid out; otherwise the ScrollView has no height to
                                // scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // A null trackInfoItem means nothing to look up, so the dialog is removed and an
                // error toast shown.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream already marked bad skips the network and shows the dialog with
                        // the empty sentinel.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            InfoCallback callback = new InfoCallback() {
                                @Override
                                public void onMetadata(StreamMetadata result) {
                                    // StreamMetadata.empty() is compared by identity, as a sentinel.
                                    // Any null or empty answer marks this URI as bad.
                                    if (result == null || result == StreamMetadata.empty()) {
                                        lastBadHtml = item != null ? item.uri : null;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Non-stream items use one of two lookups, for app assets or for URLs.
                        // Both hand results to the episode track info helper, built with this
                        // activity and the item.
                        trackInfoItem = item;
                        InfoCallback callback = new InfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                new Podcast_1603636898_bb8b0c0d3e_TrackInfoCallback(Podcast_1603636898_bb8b0c0d3e.this, item).onTrackInfo(info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                // The asset path joins the playlist folder with the URI. Example:
                                // folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3". A null or
                                // empty folder uses the URI alone.
                                String folder = item.uri;
                                String tempFolder = playlist != null ? playlist.folder : null;
                                if (tempFolder != null && !tempFolder.equals("")) {
                                    folder = tempFolder + "/" + folder;
                                }
                                // openFd throws an IOException subclass when the asset cannot be
                                // opened. The catch clears the lookup state and posts the dialog
                                // removal and error toast.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(folder)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Podcast_1603636898_bb8b0c0d3e.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Podcast_1603636898_bb8b0c0d3e.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. Remote items that are not local and not cached get
     * download-oriented entries; all others get play-oriented entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (audioCacheService != null) {
                    if (item != null && item.isRemote() &&
                        !item.isLocalFile() &&
                        !audioCacheService.hasCachedFile(item.uri)) {
                        // Selected item is a downloadable file which doesn't already
                        // exist in the cache...
                        if (downloadMenuEnabled) {
                            String itemUri = item.uri;
                            final CacheItem.CacheStatus status = audioCacheService != null ?
                                    audioCacheService.getStatus(itemUri) : CacheItem.CacheStatus.NONE;
                            // Download is offered unless the item is QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING. "Download and play" is also hidden while
                            // STREAMING.
                            boolean canDownload = status == CacheItem.CacheStatus.QUEUED ||
                                    status == CacheItem.CacheStatus.DOWNLOADING ||
                                    status == CacheItem.CacheStatus.DOWNLOADED ||
                                    status == CacheItem.CacheStatus.PLAYING ? false : true;
                            if (canDownload) {
                                if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, position, 0, R.string.audio_context_menu_download);
                            }
                        }
                        String itemUri = item.uri;
                        final CacheItem.CacheStatus status =
                                audioCacheService != null ?
                                        audioCacheService.getStatus(itemUri) :
                                        CacheItem.CacheStatus.NONE;
                        boolean isDownloading = status == CacheItem.CacheStatus.DOWNLOADING;
                        if (isDownloading) {
                            // Cancel is offered only while the item is DOWNLOADING.
                            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                        }
                        itemUri = item.uri;
                        CacheItem.CacheStatus s = audioCacheService != null ?
                                audioCacheService.getStatus(itemUri) :
                                CacheItem.CacheStatus.NONE;
                        // Stream is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED
                        // or PLAYING.
                        boolean canStream =
                                s == CacheItem.CacheStatus.STREAMING ||
                                        s == CacheItem.CacheStatus.DOWNLOADING ||
                                        s == CacheItem.CacheStatus.DOWNLOADED ||
                                        s == CacheItem.CacheStatus.PLAYING ? false : true;
                        if (canStream) {
                            menu.add(14, position, 0, R.string.audio_context_menu_stream);
                        }
                        // True when the service holds this playlist and this row is its current
                        // index. That enables pause, stop, and rewind from the live position.
                        boolean isPlayingThis = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isPlayingThis && audioService.isPlaying()) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingThis && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getCurrentPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // When the row is not the active one, rewind is offered if the cache
                            // service kept a saved position above 0.
                            if (audioCacheService.getProgress(item.uri) > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        boolean isPlayingThis = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        AudioService.PlaybackState state = playlist.state;
                        // Play is offered unless this row is the current one and the playlist's
                        // state is Playing. Here the playlist's stored state is used rather than
                        // asking the service.
                        if (!isPlayingThis || state != AudioService.PlaybackState.Playing) {
                            menu.add(15, position, 0, R.string.audio_context_menu_play);
                        }
                        if (isPlayingThis) {
                            if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                            }
                            // Stop is offered in any state other than Stopped, including Paused
                            // and Preparing.
                            if (state != AudioService.PlaybackState.Stopped) {
                                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            }
                            if (audioService != null && audioService.getCurrentPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (audioCacheService.getProgress(item.uri) > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                        // Delete is offered only when a cached copy exists.
                        if (item != null && audioCacheService.hasCachedFile(item.uri)) {
                            menu.add(19, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action. A position of -1 or an
     * unknown group goes to super. Known groups return true even when their checks do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set a ringtone.
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    // Set a notification sound.
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    // Set an alarm sound.
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    // Share the selected song in the list.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The row's item is described the same way as in the share options
                                // menu item.
                                String shareText = describeAudioItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, fallbackTitleId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Track info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Setting the item before showDialog(3) matters because
                            // onPrepareDialog reads trackInfoItem to choose the lookup.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download a file from the playlist and play it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only remote, non-live items can be downloaded.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent separate from earlier
                            // ones, so its track index is not overwritten.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, position,
                                    audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                // A bound service is called directly. Otherwise the same request
                                // goes by intent, with AUTOPLAY true and the play PendingIntent
                                // attached.
                                if (audioCacheService != null) {
                                    // Use instance immediately.
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Use service.
                                    Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download a file from the playlist.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Use instance immediately.
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                // Use service.
                                Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Stream (14) falls through to play (15); both call playTrack for the row.
                case 14:
                    // Stream a file
                case 15:
                    // Play a file
                    playTrack(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case 18:
                    // Rewind
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter = false;
                        // For the active row the service seeks to 0 and the saved position is
                        // reset. For any other row only the saved position is reset, which needs
                        // the cache service. The list is redrawn only if something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updateAdapter = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                updateAdapter = true;
                            }
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete file from cache.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent is sent. Either way the DELETED broadcast triggers the toast
                            // in AudioCacheServiceReceiver.
                            if (audioCacheService != null) {
                                // Use instance immediately.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Use service.
                                Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters: the list view is set up first, then saved state is restored, then intent
     * extras are read, then the playlist is built or requested. Services are not bound yet at this
     * point, so refreshList here can only fill the list; auto-play waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603636898_bb8b0c0d3e_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once, since -1 is the unset marker.
        if (fallbackTitleId == -1) {
            fallbackTitleId = AppUtils.getCategoryId(this);
        }
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            trackInfoShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A lookup still in progress counts as showing track info.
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
                setTrackTitle(statusText);
            }
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Intent
        Intent callingIntent = getIntent();
        boolean fromNotification = false;
        if (callingIntent != null) {
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification =
                    callingIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: after rotation savedInstanceState is non-null, so no auto-play. A launch from a
        // notification also gives false, so playback in progress is not restarted.
        autoPlayPending =
                (savedInstanceState == null) && !fromNotification;

        // If the playlist manager is already loading, its broadcast will supply the playlist, so
        // nothing new is requested.
        if (!Podcast_1603636898_bb8b0c0d3e_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603636898_bb8b0c0d3e_track_types,
                    R.array.Podcast_1603636898_bb8b0c0d3e_track_files);
            // A fixed playlist is built right away from the four resource arrays, with the same id
            // and settings expandPlaylist uses.
            if (!playlistExpandable) {
                // Create and show playlist from the fixed arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1603636898_bb8b0c0d3e/podcast_playlist_18";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast_1603636898_bb8b0c0d3e_track_files,
                        R.array.Podcast_1603636898_bb8b0c0d3e_track_titles,
                        R.array.Podcast_1603636898_bb8b0c0d3e_track_descriptions,
                        R.array.Podcast_1603636898_bb8b0c0d3e_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e_Episode";
                playlist = resourceBuilder.build();

                refreshList();
            } else {
                refreshNeeded = true;
                // A saved playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) old is
                // accepted. With track info showing, the limit is 0.
                long maxAge = (showingTrackInfo || trackInfoShowing) ? 0L : (24 * 60 * 60 * 1000);
                Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e.PlaylistManager.action.LOAD",
                        null, this,
                        Podcast_1603636898_bb8b0c0d3e_PlaylistManager.class);
                intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                        "Podcast_1603636898_bb8b0c0d3e_playlist.json");
                intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
        } else {
            // On a fresh start the expandable check is redone here; after rotation the saved value
            // is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603636898_bb8b0c0d3e_track_types,
                        R.array.Podcast_1603636898_bb8b0c0d3e_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner when the manager is in the middle of an expansion.
            if (Podcast_1603636898_bb8b0c0d3e_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        View contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns the current orientation constant for the default display.
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Inflates the list menu, keeps or removes share and refresh, replays a spinner request made
     * before the menu existed, and ends with the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share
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
        // Refresh
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        final Object nonConfigurationInstance = super.onRetainCustomNonConfigurationInstance();
        // Marks the teardown as a configuration change. onPause resets the flag.
        configChanging = true;
        return nonConfigurationInstance;
    }

    /**
     * Writes the state onCreate reads back under the same keys. The scroll offset is read from the
     * live ScrollView only while the info dialog is showing; otherwise the last stored
     * trackInfoScrollY is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Repeat and shuffle items act only when a playlist exists and pass null text, so no toast
     * appears. Share, refresh, stop, goto_current_track and preferences are handled here, and
     * anything else goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share the current or selected song from the list.
                String shareText = "";
                // With an active service, the share text is its now-playing text plus the current
                // item's URI. The no_track placeholder text is not used as a title.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(
                                R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareText = describeAudioItem(playlist.getCurrentItem());
                        }
                    }
                }
                // An empty result falls back to listening_to formatted with the app name from
                // fallbackTitleId.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, fallbackTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // Refresh active playlist.
                saveScrollPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent (audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Send user to the episode activity for the current track.
                intent = null;
                // The episode screen opens only when the service plays this playlist and has a
                // valid current index; otherwise a toast says there is no current track.
                if (playlist != null && audioService != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            intent = new Intent(this,
                                    Podcast_1603636898_bb8b0c0d3e_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", trackIndex);
                            Podcast_1603636898_bb8b0c0d3e_PlaylistManager.setCurrentPlaylist(playlist);
                        }
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    startActivity(intent);
                }
                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * goto_current_track is visible under the same conditions that let onOptionsItemSelected open
     * it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto current track
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enableGotoThis = false;

            if (playlist != null && audioService != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.getCurrentIndex() != -1) {
                    enableGotoThis = true;
                }
            }
            item.setVisible(enableGotoThis);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets refreshList bring the list back to the same row.
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * Request codes 1, 2 and 3 are the media types passed as codes by setRingtoneWithPermission.
     * An empty grantResults means the request was cancelled. The stored request is cleared
     * afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Can finish setting the ringtone now.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Can finish setting the notification sound now.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Can finish setting the alarm sound now.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingMediaType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // AdManager.onActivityRestart is called only for expandable playlists.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on each start so changes made in the
        // preferences screen take effect.
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is only bound here with the START action, not started, so the bind
        // alone keeps it alive while this activity is visible.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started before it is bound. A started service keeps running
            // after onStop unbinds, so downloads can continue.
            startService(intent);
            bindService(intent, audioCacheConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1603636898_bb8b0c0d3e_cache.dat");
        }
        // Listen for audio cache service events.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver =
                    new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                    new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Runs in this order: save an expandable playlist, cancel the cache pass, unbind the audio
     * service, detach the adapter's cache, ask the cache service to save, unbind it, unregister
     * the receivers, drop cached views and collapse the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save an expandable playlist unless it is already being saved.
        if (playlistExpandable && !(Podcast_1603636898_bb8b0c0d3e_PlaylistManager.isSaving(this))) {
            savePlaylistToFile();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Called before audioCacheService is set to null below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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
        // Cached views are dropped so the next start looks them up again in the current layout.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so its callback does not act on a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        View contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Checks each playlist item's cache entry against the files on disk and the service's
     * playback. doInBackground runs on a background thread and returns whether anything changed;
     * onPostExecute runs on the main thread and redraws the list only if the task was not
     * cancelled.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
        public CacheUpdateTask() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean listChanged = false;
            // A local copy keeps the service for the whole pass even if onStop clears the field.
            final AudioCacheService audioCacheService = Podcast_1603636898_bb8b0c0d3e.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                // With a bound audio service, the pass also corrects playback statuses. Without
                // one (the else branch), only file existence is checked.
                if (audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, the current item is the
                    // AudioItem.empty() placeholder, and isPlaying is computed against it.
                    AudioItem current = playingThis ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // isCancelled is checked for each item, so cancelling in onStop ends the pass
                    // early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            boolean isPlaying = item.isSameAs(current);
                            if (audioCacheService.isInCache(from)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(from);
                                // An entry flagged as downloaded whose file is gone (or whose
                                // storage is unavailable) loses the flag.
                                if (cacheItem.downloaded) {
                                    // Clear the flag if the cached file is gone.
                                    boolean fileExists =
                                            storageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(
                                                    audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        audioCacheService.setFlag(from, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Check that the downloaded file still exists.
                                    boolean fileExists =
                                            storageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(
                                                    audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        audioCacheService.setFlag(from, true);
                                    } else {
                                        audioCacheService.setStatus(from,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // When auto-download is allowed, queued remote non-live items
                                // begin downloading.
                                if (autoDownload &&
                                        status == CacheItem.CacheStatus.QUEUED) {
                                    // Auto download queued items.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    // Marked as playing, but it isn't the current track.
                                    if (!(playingThis && isPlaying)) {
                                        audioCacheService.setStatus(from,
                                                CacheItem.CacheStatus.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // If playing...
                            if (playingThis &&
                                    isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(from,
                                                CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(from,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (audioService.isPaused()) {
                                    // Is paused.
                                    audioCacheService.setStatus(from,
                                            CacheItem.CacheStatus.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            if (audioCacheService.isInCache(from)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(from);
                                if (cacheItem.downloaded) {
                                    // Clear the flag if the cached file is gone.
                                    boolean fileExists =
                                            storageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(
                                                    audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        audioCacheService.setFlag(from, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Check that the downloaded file still exists.
                                    boolean fileExists =
                                            storageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(
                                                    audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        audioCacheService.setFlag(from, true);
                                    } else {
                                        audioCacheService.setStatus(from,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return listChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boolean, which is autoboxed, so the cast to Boolean
            // matches.
            Boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }



    /**
     * Reacts only while the service plays this activity's playlist; broadcasts about any other
     * list return at once. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar,
     * and ERROR shows its message in the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only handle audio messages from this list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    // The seek bar's maximum is reset to the service's duration on each update, so
                    // a track change rescales it before the new position is applied.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    String time = TimeFormatter.formatMillis(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(time);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing.
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing.
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * playlist, reset repeat to OFF, keep the earlier shuffle order, sync it into the service and
     * redraw. NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // holds this one, so a different podcast playing in the service is left alone.
                boolean needsRefresh = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the shuffle order of the old list
                // carries over to the new one.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist loadedPlaylist = Podcast_1603636898_bb8b0c0d3e_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Update list.
                    refreshList();
                    // Save new playlist state.
                    savePlaylistToFile();
                    // Start the service with refreshed list.
                    if (needsRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Update UI
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist, so expand it.
                expandPlaylist();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean needsRefresh = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist loadedPlaylist = Podcast_1603636898_bb8b0c0d3e_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Update list.
                    refreshList();
                    // Start the service with refreshed list.
                    if (needsRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Update UI
                    supportInvalidateOptionsMenu();
                }

                // Stop spinner.
                hideRefreshSpinner();

            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String errorToken = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (errorToken != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant for valueOf
                    // to succeed.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(errorToken);
                    switch (errorCode) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            } else {
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Keeps rows in step with cache events. STATUS_CHANGE redraws the list. DELETED shows a toast
     * when the URI belongs to this playlist. LOADED for either of this activity's cache files
     * starts a new cache pass and redraws. ERROR shows a non-empty message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(from);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(from) != -1) {
                            Toast.makeText(Podcast_1603636898_bb8b0c0d3e.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                // Only the two files set in the cache connection trigger a cache pass, which
                // replaces the task reference that onStop cancels.
                if (file != null &&
                        (file.equals("audio_cache.dat") ||
                         file.equals("Podcast_1603636898_bb8b0c0d3e_cache.dat"))) {
                    cacheUpdateTask = new CacheUpdateTask();
                    if (cacheUpdateTask != null) {
                        cacheUpdateTask.execute();
                    }
                    // Update UI.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Do nothing.
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast_1603636898_bb8b0c0d3e.this, error,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                return;
            }
        }
    }
}
