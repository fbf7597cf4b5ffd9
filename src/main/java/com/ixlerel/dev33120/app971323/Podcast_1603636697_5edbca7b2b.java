/*
 * Shows one podcast playlist in a RecyclerView and drives its playback through a bound
 * AudioService and its downloads through a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks Podcast_1603636697_5edbca7b2b_PlaylistManager to load a
 * saved JSON copy. The manager's replies arrive as local broadcasts in PlaylistManagerReceiver,
 * which installs the playlist, reconciles it with the service and redraws the list. onStart binds
 * both services and registers four receivers, and onStop undoes all of it after saving the
 * playlist and the cache state. Because playlist, audioService and cacheService are filled in by
 * asynchronous callbacks and are also read by a background CacheSyncTask, nearly every use checks
 * them for null first.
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
 * Acts as the click listener for the transport buttons and as the episode-click and context-menu
 * listener that PlaylistAdapter calls for each row.
 */
public class Podcast_1603636697_5edbca7b2b extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Taken from the binder in audioServiceConnection and set to null in onDestroy. It stays null
     * until the bind completes, so each use is guarded.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects and set to null in onStop after unbinding. Code
     * that runs while it is null falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * onStart creates and registers each receiver field only while it is null, and onStop
     * unregisters it and sets it back to null. An onStart that is not preceded by an onStop
     * therefore does not register a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Static and never reassigned in this class. The download entries of the row context menu are
     * added only while it is true.
     */
    private static boolean cacheAllowed = true;

    /**
     * Static, so all instances of this activity share one checker. isParentReachable is its only
     * caller.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained once in onCreate. It must be the same manager in onStart and onStop, because a
     * receiver can only be unregistered from the manager it was registered with.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is replaced when the playlist manager reports a loaded or
     * expanded playlist, and when the bound service already holds the same playlist at connect
     * time.
     */
    private Playlist playlist;
    /**
     * Kept so that onSaveInstanceState can write it and onCreate can put it back into the title
     * view after recreation.
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu finds a refresh item. While it is null, showRefreshProgress
     * records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed by the
     * first of onServiceConnected or refreshList that runs with both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * A track index taken from the launching intent, or -1. It takes precedence over
     * autoPlayPending and is reset to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * All three flags go into the saved instance state. playlistExpandable chooses between loading
     * and building the playlist, needRefreshAction keeps the refresh menu item, and
     * startProgressWhenReady holds a progress request made before the menu existed.
     */
    private boolean playlistExpandable, needRefreshAction, startProgressWhenReady;
    /**
     * The item whose details are being fetched. It is saved as a Parcelable, and a non-null value
     * on restore tells onCreate that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The texts shown by the track-info dialog (id 2). Every empty section is hidden by
     * onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the live view
     * and onPrepareDialog applies it again after posting.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be visible. Both the OK button and cancelling the
     * dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * The view inflated for dialog 2. onPrepareDialog fills its sections and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The running info fetch. Cancelling the progress dialog (id 3) or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    private TextView trackTitleView;
    /**
     * The most recently started sync task. onStop cancels it, because the task reads the
     * activity's fields from a background thread.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheSnapshot cacheSnapshot;

    /**
     * Pending ringtone request: code 1, 2 or 3 selects ringtone, notification or alarm. -1 means
     * nothing is pending, and every path that ends or declines the request resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist position of the track for the pending request, as passed by
     * onContextItemSelected. It is reset to -1 together with permissionRequestCode.
     */
    private int permissionRingtoneType = -1;

    /**
     * Read back from and written to the saved instance state. differsFromLastBad compares a stream
     * URI against it before the stream is probed.
     */
    volatile String lastBadHtml;

    /**
     * The binding flags are set just before bindService and the bound flags in the connection
     * callbacks. onStart tests both, so a connection that is still pending is not bound again.
     * onStop clears both.
     */
    private boolean cacheServiceBound, cacheServiceBinding;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Read again from PodcastPreferences on every onStart, so a change made in the preferences
     * screen takes effect after returning.
     */
    private PlayerType audioMode = PlayerType.STREAM;

    /**
     * One Toast instance is reused by setRepeatMode and setShuffleMode, so repeated taps update a
     * single toast through setText and show.
     */
    private Toast toast = null;
    /**
     * Looked up lazily by setCurrentTimeText. blinker toggles it only once it has been found.
     */
    private TextView currentTimeText;
    private int flagsX = -536870913, flagsY = -536870913;
    private int swatchColor;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * These three switches start false. onContextItemSelected acts on the ringtone, notification
     * and alarm groups 1, 2 and 3 only while the matching switch is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Context-menu share: onCreateItemContextMenu adds group 4 and onContextItemSelected handles
     * it only while this is true. showShareAction decides whether the toolbar share item is shown
     * or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Cleared in onStop and looked up again by the POSITION_CHANGED handler. progressUpdater does
     * nothing while it is null.
     */
    private SeekBar seekBar;

    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted by the info
     * callbacks run on the UI thread, where dialogs and toasts may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Fetched from AppUtils once per instance in onCreate. The share actions use it to name the
     * app when no track text is available.
     */
    int podcastCategoryId = -1;

    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it makes the local playlist and the service's
     * playlist agree, starts a cache sync and carries out any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder exposes the service through serviceRef. If get() yields null,
            // audioService stays null and the synchronisation below is skipped, although the bound
            // flag is still set.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            // Sync playlist with service if there is one.

            if ((playlist != null) && (audioService != null)) {
                // The service may already be playing something from an earlier visit or another
                // screen, so its playlist is checked before anything is handed over.
                Playlist activePlaylist = audioService.getPlaylist();
                if ((activePlaylist != null) && (activePlaylist.size() != 0)) {
                    // There is an active playlist, so make sure playlist stays in sync.
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // Save this as the new playlist.
                        playlist = activePlaylist;
                        // 2 is the same player type value that every play intent built in this
                        // class carries.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // The adapter is switched to the service's instance so that the rows read
                        // current index and state from the object the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                else {
                    // There is no active playlist, so hand over the current one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // A new sync runs on each connect so that cache statuses match what the service is
                // doing. An older task is only replaced in the field here; onStop is where tasks
                // are cancelled.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Auto-play waits until the service is bound. A track index from the launching
                // intent takes precedence over the default start at track 0. Both requests are
                // cleared so a later reconnect does not start playback again. As in refreshList,
                // auto-play never interrupts playback.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: service paused on another podcast's playlist, so canAutoPlay is true
                // and playback switches here. Service paused on this playlist, so canAutoPlay is
                // false and the user's paused position is kept. Service playing anything, so it is
                // false as well.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so that onPrepareOptionsMenu can show the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so later
            // guarded calls can still reach the old object.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It selects the cache files, hands the service to the
     * adapter and starts a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Names the active cache file and preloads this screen's own file.
            // AudioCacheServiceReceiver reacts to a LOADED broadcast for either name by resyncing.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1603636697_5edbca7b2b_cache.dat");

            // Marks the service active again only when it is playing this same playlist, so
            // playback of another playlist is not claimed.
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter reads download status straight from the service once it has it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The snapshot is dropped together with the service so that no row shows statuses from
            // a service that is gone.
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The cast on null selects the CacheSnapshot overload of setCache rather than the
                // service overload.
                adapter.setCache((CacheSnapshot) null);
            }

        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Callers pass RequestCodes.next() as
     * requestCode, so play requests for different tracks do not collapse into one PendingIntent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String expandedTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, expandedTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id, the manager's package prefix and an optional title. It also carries a PendingIntent that
     * makes the playlist manager load the saved JSON playlist, so the service can get the playlist
     * back.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String expandedTitle) {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            // The playlist id is left out when no playlist is given.
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1603636697_5edbca7b2b_PlaylistManager.getPackagePrefix());

        // A null or empty title adds no extra at all.
        if ((expandedTitle != null) && (!expandedTitle.isEmpty())) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", expandedTitle);
        }

        // Also pass along a PendingIntent for loading the playlist.
        Intent playlistLoadIntent = Podcast_1603636697_5edbca7b2b_PlaylistManager.newLoadIntent(context, "Podcast_1603636697_5edbca7b2b_playlist.json");
        // The load request gets its own request code so that it does not share a PendingIntent
        // with the play request built around it.
        PendingIntent loadIntent = PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", loadIntent);

        return intent;
    }

    // Formats the "now playing" text.

    private String formatNowPlaying(AudioItem currentItem) {

        // Example: title "Ep 1", artist "Host", no album, a date set gives "Ep 1 (Host, <short
        // date>) <uri>", which is then placed into the listening_to string. With no title the text
        // is the URI alone, and with no item it is empty.
        String trackName;

        if ((currentItem != null) && (currentItem.title != null) && (currentItem.title.length() > 0)) {

            trackName = currentItem.title;

            String album = currentItem.album;
            String artist = currentItem.artist;
            String date = currentItem.date;

            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasDate = (date != null) && (date.length() > 0);

            // The parenthetical is added only when at least one of album, artist or date is
            // present, so a bare title never gets empty parentheses.
            if (hasAlbum || hasArtist || hasDate) {

                String altName = trackName + " (";

                if (hasAlbum) {
                    altName += album;
                    if (hasArtist) altName += ", " + artist;
                    if (hasDate) {
                        // The date string goes through DateParser and is shown as a date only,
                        // with abbreviated names, in the device's format.
                        Date dateTime = DateParser.parse(date);
                        altName += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else {
                    if (hasArtist) {
                        altName += artist;
                        if (hasDate) {
                            Date dateTime = DateParser.parse(date);
                            altName += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        // Reached only when both album and artist are absent. Since one of the
                        // three must be present to get here, the date is always set in this
                        // branch.
                        Date dateTime = DateParser.parse(date);
                        altName += DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                altName += ")";

                trackName = altName;
            }

            // Append the media URI.

            if (trackName.length() > 0) trackName += " ";
            // The media URI follows after a space, so shared text carries the link as well as the
            // readable name.
            trackName +=  currentItem.uri;
        }
        else {

            // There is no title.  Just the media URI.

            trackName = "";
            if ((currentItem != null) && (currentItem.uri != null) && (currentItem.uri.length() > 0)) {
                trackName = currentItem.uri;
            }
        }

        // Every result, even an empty name, is wrapped in the listening_to string resource.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Stores the request first so that the asynchronous paths (the rationale dialog and the
     * permission result) can read it later. When storage permission is already granted it acts at
     * once and resets the fields. Otherwise onRequestPermissionsResult receives the answer under
     * the same request code.
     */
    private void setRingtoneWithPermission(int permissionRequestCode, int ringtoneType) {

        // Local copies keep the caller's values for the immediate branch, independent of the
        // fields the dialog callbacks reset.
        final int initialRequestCode = permissionRequestCode;
        final int initialRingtoneType = ringtoneType;

        this.permissionRequestCode = permissionRequestCode;
        this.permissionRingtoneType = ringtoneType;

        // Writing a sound file needs external storage permission before SetRingtoneService can be
        // started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, the permission is requested again.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field holds the same code that was stored above, so
                                        // the permission result arrives under code 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Podcast_1603636697_5edbca7b2b.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Podcast_1603636697_5edbca7b2b.this.permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, drops the pending
                                        // request so that a later permission result cannot act on
                                        // it.
                                        Podcast_1603636697_5edbca7b2b.this.permissionRequestCode = -1;
                                        Podcast_1603636697_5edbca7b2b.this.permissionRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                Podcast_1603636697_5edbca7b2b.this.permissionRequestCode = -1;
                                Podcast_1603636697_5edbca7b2b.this.permissionRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        initialRequestCode);
            }
        }
        else {
            // Example: a notification request for track 4 arrives as (2, 4) and leads to
            // setAsRingtone(4, TYPE_NOTIFICATION). Any other code does nothing apart from the
            // reset that follows.
            switch (initialRequestCode) {
                case 1:
                    setAsRingtone(initialRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(initialRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(initialRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionRingtoneType = -1;
        }
    }

    /**
     * Runs in the info callbacks, which may be off the main thread, so the dialog work is posted
     * to handler. Task and item are cleared at once, before the post runs. Metadata that is null
     * or the shared StreamMetadata.empty() instance counts as having no metadata.
     */
    void setTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is shown
                    // in its place.
                    removeDialog(3);

                    // Compared by reference against StreamMetadata.empty(), the value that
                    // streamUnknown passes in.
                    final boolean hasMetadata = (metadata != null) && (metadata != StreamMetadata.empty());

                    if (hasMetadata) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Song" give "Radio", two line
                        // breaks, then "Song". An empty song title leaves just the item title.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + separator + separator + metadata.getSongTitle() : item.title;
                        // A nonzero status is shown as online, zero as offline, followed by
                        // listener counts and bitrate, one per line.
                        String shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.maxListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator;
                        shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = shoutcastInfo;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream details carry no artist, album or year, so these are emptied and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // onCreateDialog builds dialog 2 the first time, and onPrepareDialog fills it
                    // from the fields set above on every show.
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, persists its enum name under
     * REPEAT_MODE in shared preferences and, when menuText is given, shows it as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String menuText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // A named preferences file, private mode 0, shared with whatever else reads this name.
        SharedPreferences playerPrefs = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", 0);
        if (playerPrefs != null) {
            SharedPreferences.Editor settingsEditor = playerPrefs.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is on disk before the toast shows.
                settingsEditor.commit();
            }
        }


        // Options-menu callers pass null, which skips the toast; button taps pass the text to
        // announce.
        if ((menuText != null) && (menuText.length() > 0)) {
            if ((menuText != null) && (menuText.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(menuText);
                    toast.show();
                }
            }
        }

    }

    /**
     * Applies the play order to the service and to the local playlist, as setRepeatMode does with
     * the repeat mode. A null or empty menuText skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String menuText) {
        // Unlike setRepeatMode, nothing is written to preferences here. The mode lives on the
        // playlist object, where currentShuffleMode reads it back.
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        if ((menuText != null) && (menuText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(menuText);
                toast.show();
            }
        }
    }

    // Show a Yes/No dialog.

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True only for non-null text that differs from lastBadHtml. Null text gives false, which
     * makes onPrepareDialog show empty metadata without probing the stream.
     */
    boolean differsFromLastBad(String text) {
        return (text != null) && (!text.equals(lastBadHtml));
    }

    // True if the cached file for the given name exists on storage.

    private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
        // Short-circuits: a null service or a null or empty name gives false without touching
        // storage. Otherwise the service maps the name to a path and the file's existence decides.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the request, then explains why the system write-settings right is needed. On OK it
     * opens the system screen with request code 50, and onActivityResult resumes the request from
     * the stored fields.
     */
    private void requestWriteSettingsThenRingtone(final int permissionRequestCode, final int ringtoneType) {

        this.permissionRequestCode = permissionRequestCode;
        this.permissionRingtoneType = ringtoneType;

        // Show an explanation of the right to set a ringtone.

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings entry for this app directly
                                // rather than the full list.
                                intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Podcast_1603636697_5edbca7b2b.this.permissionRequestCode = -1;
                                Podcast_1603636697_5edbca7b2b.this.permissionRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Podcast_1603636697_5edbca7b2b.this.permissionRequestCode = -1;
                        Podcast_1603636697_5edbca7b2b.this.permissionRingtoneType = -1;
                    }
                });
    }

    // Hands the loaded playlist to the audio service, keeping the current track if it is the same playlist.

    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Prepares the freshly loaded playlist before it replaces the service's one. A different
        // playlist held by the service is left alone, so another podcast's playback continues. For
        // the same playlist the current track and playback state are carried over to the loaded
        // copy.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the exact current object, the index search is
                // skipped and only the state is copied.
                if (!activePlaylist.equals(playlist)) {
                    if (!activePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    // Example: the service's playlist says index 3, but the service is playing
                    // another episode, so the loaded list is searched first by item and then by
                    // URI; finding it at 5 makes 5 the loaded current index. Not found leaves -1,
                    // and the loaded index is kept.
                    if ((index == -1) || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1 from a failed search, leaves the loaded
                    // playlist's own current index untouched.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the context menu and the rows reflect playing or paused
                // without asking the service.
                loadedPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Also stores the text for saved instance state. playTrackAt and onStop clear the cached view
     * so that it is looked up again.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.ixlerel.dev33120.app971323.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up on first use and caches it; when the layout has no such view the call
     * does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(com.ixlerel.dev33120.app971323.R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Marks the position current, fetches the row's item from the adapter, hands the playlist to
     * the service and sends a PLAY intent for that index. Without an adapter item or a service
     * only the current index changes. The service is bound here if it is not yet.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", position);

            if (cacheService != null) {
                // A stored progress of 0 or more is sent as SEEK_TO so that playback resumes where
                // it was left; a negative value means nothing is stored and no seek is requested.
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                }
            }

            startService(playIntent);

            // The title view is looked up again on the next setStatusText.
            trackTitleView = null;

            // Binding with the play intent ensures the connection callback runs, which syncs the
            // playlist and the menu.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and telephony for TYPE_RINGTONE. Each failure shows its own toast. Success starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {

        if (Podcast_1603636697_5edbca7b2b.isStorageMounted()) { if (playlist != null) {

            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String warning = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                    Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                }
                else if ((!isPhoneSupported()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    String warning = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }}
        else {
            String warning = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType) {

        int resourceId = -1;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resourceId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603636697_5edbca7b2b_activity_title);
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "podcast_event".
     */
    private static String logEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603636697_5edbca7b2b_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so it can skip relayout of itself
        // on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so the category id is fetched once per instance.
        if (podcastCategoryId == -1) {
            podcastCategoryId = AppUtils.getCategoryId(this);
        }

        boolean isGetTrackInfoVisible = false;

        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track-info fetch was under way when the state was saved.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); // Can be null
            isGetTrackInfoVisible = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the text puts the last status or error back into the title view after
            // rotation.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent activityStartedIntent = getIntent();
        if (activityStartedIntent != null) {
            // AutoPlayTrack defaults to -1, which means no explicit track was requested.
            autoPlayTrack = activityStartedIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = activityStartedIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch makes this true. Recreation after rotation (savedInstanceState
        // present) or a launch from the notification makes it false, so playback is not restarted.
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);

        // While the manager is already loading, no new request is sent and the answer arrives
        // through PlaylistManagerReceiver.
        if (!Podcast_1603636697_5edbca7b2b_PlaylistManager.isLoading(this)) {

            // Decided from the track type and file resource arrays. An expandable playlist is
            // loaded from the saved JSON, any other is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603636697_5edbca7b2b_track_types, R.array.Podcast_1603636697_5edbca7b2b_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // A PLAYLIST_NOT_LOADED broadcast in reply leads to a playlist expansion.

                long maxAge = (showingTrackInfo || isGetTrackInfoVisible) ? 0L : 1000L * 60L * 60L * 24L;

                Intent loadIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b.PlaylistManager.action.LOAD", null, this, Podcast_1603636697_5edbca7b2b_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1603636697_5edbca7b2b_playlist.json");
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else {
                // The folder given here is prefixed to asset URIs in onPrepareDialog. The other
                // settings match expandPlaylist, so both paths build playlists alike.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast_1603636697_5edbca7b2b/podcast_playlist_8";
                Playlist.PlaylistBuilder builder1 = builder.fromResources(this, R.array.Podcast_1603636697_5edbca7b2b_track_files, R.array.Podcast_1603636697_5edbca7b2b_track_titles, R.array.Podcast_1603636697_5edbca7b2b_track_descriptions, R.array.Podcast_1603636697_5edbca7b2b_track_types);

                builder1.source = Playlist.PlaylistSource.MANUAL;
                // At this point playlist and audioService are both still null, so
                // currentShuffleMode yields SEQUENTIAL.
                builder1.shuffleMode = currentShuffleMode();
                builder1.repeatMode = Playlist.RepeatMode.OFF;
                builder1.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b_Episode";

                playlist = builder1.build();
                // The service is not bound yet, so refreshList only sets the adapter; any
                // auto-play waits for onServiceConnected.
                refreshList();
            }
        }
        else {
            // After recreation the saved flags are kept; only a fresh start works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603636697_5edbca7b2b_track_types, R.array.Podcast_1603636697_5edbca7b2b_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows progress. If the menu does not exist yet,
            // showRefreshProgress records the request for onCreateOptionsMenu.
            if (Podcast_1603636697_5edbca7b2b_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream on this screen even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // getSystemService is cast to WindowManager; a null display leaves displayRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Opens the episode screen for a row. The intent carries only the index, so the playlist
     * itself is handed over through the manager's static setCurrentPlaylist. The start is passed
     * to AdManager.runAfterAd wrapped in an IntentRunnable.
     */
    @Override
    public final void onEpisodeClick(int position) {
        // A negative position, such as the RecyclerView value for no position, is ignored.
        if (position < 0) return;

        // Go to detail view.

        final Intent intent = new Intent(this, Podcast_1603636697_5edbca7b2b_Episode.class);
        // With CLEAR_TOP, an episode screen already in the task is brought forward and the
        // activities above it are closed, rather than a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1603636697_5edbca7b2b_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.runAfterAd(this, new IntentRunnable(this, intent));
    }

    /**
     * Builds a row's menu. The group id encodes the action and the item id carries the row
     * position, which onContextItemSelected decodes: 11 download and play, 12 download, 13 cancel,
     * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem currentItem = playlist.getItem(position);

            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only the share entry can be added.
            if (cacheService != null) {

                boolean trackPlaying;

                // Remote items not yet cached get download and stream choices. Local, asset or
                // already cached items get play controls and delete.
                if ((currentItem != null) && (currentItem.isRemote()) && (!currentItem.isLocalFile()) && (!cacheService.hasCachedFile(currentItem.uri))) {
                    if (cacheAllowed) {
                        CacheItem.CacheStatus status = cacheService.getStatus(currentItem.uri);
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing. Download-and-play is also hidden while the item
                        // is streaming.
                        if ((status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING)) {
                            if (cacheService.getStatus(currentItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService.getStatus(currentItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus = cacheService.getStatus(currentItem.uri);
                    // Stream is offered only when the item is not already streaming, downloading,
                    // downloaded or playing.
                    if ((streamStatus != CacheItem.CacheStatus.STREAMING) && (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADED) && (streamStatus != CacheItem.CacheStatus.PLAYING)) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as playing when it is the current index of the playlist the
                    // service holds, whatever the playback state.
                    trackPlaying = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);

                    if (trackPlaying && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs playing or paused. Rewind needs a live position above zero;
                    // otherwise a saved cache progress above zero offers rewind for a row that is
                    // not current.
                    if (trackPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null) {
                            if (audioService.getCurrentPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else if (cacheService.getProgress(currentItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {

                    trackPlaying = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    // This branch reads the playlist's state field, which syncWithServicePlaylist
                    // copies from the service, rather than asking the service.
                    AudioService.PlaybackState state = playlist.state;

                    // Play is offered unless this row is current and the state is Playing.
                    if ((!trackPlaying) || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (trackPlaying) {
                        // Pause covers Preparing as well as Playing; stop is offered in any state
                        // but Stopped.
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null) {
                            if (audioService.getCurrentPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else if (cacheService.getProgress(currentItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if (currentItem != null) {
                        // Delete appears only when a cached file exists for the URI.
                        if (cacheService.hasCachedFile(currentItem.uri)) {
                            menu.add(19, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {

        // Decided by the shared static checker for the "material" value.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int alpha) {

        // -1 is taken to mean no swatch, so the last real colour is kept.
        if (swatch != -1) {
            swatchColor = swatch;
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reading this on each start lets a preference change take effect after returning from the
        // preferences screen.
        audioMode = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            // Setting the flag before bindService keeps a second onStart from binding again while
            // the first connection is still pending.
            audioServiceBinding = true;

            // This will start the service if it is not running.
            Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;

            // Built on the application context and both started and bound. A started service keeps
            // running after onStop unbinds it, so downloads can continue.
            Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && (cacheService != null)) {
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1603636697_5edbca7b2b_cache.dat");
        }

        if (cacheReceiver == null) {
            // Every cache broadcast AudioCacheServiceReceiver handles is listed here; actions left
            // out of the filter never reach it.
            IntentFilter audioCacheFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, audioCacheFilter);
            }
        }

        // Receive local broadcast messages.

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Marks a configuration change. onPause then resets the flag, so it is true only between this
     * call and the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes all track-info and menu-progress state under the keys onCreate reads. The info item
     * is written only when present, because onCreate takes its absence to mean no fetch was
     * running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view so that the restored dialog opens at
        // the same place.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
    public void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause, before onStop releases
        // the services.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only an expandable playlist is written to its file, and not while the manager is already
        // saving.
        if (playlistExpandable && !Podcast_1603636697_5edbca7b2b_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // Cancelled before the services are released, because the task reads audioService and
        // cacheService from a background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter is detached from the cache before the service reference is dropped below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Called while cacheService is still set, because the reference is cleared only after
        // unbinding.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Remove the receivers.

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so that the next start looks them up again in the current
        // layout.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears the pending flag, so a restart does not show a
        // stale spinner.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {

        // An info fetch still running is cancelled so that its callback does not try to show
        // dialogs on a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // Later guarded callbacks see null and skip the service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen.
        if (requestCode == 50) {
            // Code 50 matches the write-settings screen opened by
            // requestWriteSettingsThenRingtone. Example: the alarm was chosen for track 4, so the
            // fields hold (3, 4), and after the right is granted setRingtoneWithPermission(3, 4)
            // goes on to the storage check. A refusal drops the request.
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionRingtoneType != -1)) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            // Play hands the local playlist to the service and starts at its current index, or 0
            // when there is no playlist.
            if (id == com.ixlerel.dev33120.app971323.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

                    startService(playIntent);

                    logEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.ixlerel.dev33120.app971323.R.id.pause) {
                if (audioService != null) {

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            }
            else if (id == com.ixlerel.dev33120.app971323.R.id.stop) {
                if (audioService != null) {

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == com.ixlerel.dev33120.app971323.R.id.prev) {
                // While the service holds this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list redraws, with no
                // playback.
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
            else if (id == com.ixlerel.dev33120.app971323.R.id.next) {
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
            else if (id == com.ixlerel.dev33120.app971323.R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.ixlerel.dev33120.app971323.R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist counts as
                // OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu. Menu items without
        // one, with id -1, go to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();

        switch (type) {
            case 4:
                if (shareEnabled) {

                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            String trackName = formatNowPlaying(currentItem);
                            // Falls back to naming the app when the formatted text comes out
                            // empty.
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, AppUtils.getAppName(this, podcastCategoryId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {

                    // Stop, pause and rewind act on the service only when this row is the current
                    // track of the playlist the service holds.
                    boolean trackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (trackPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 16:
                if ((audioService != null) && (playlist != null)) {

                    boolean trackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (trackPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            // For the current track, seeks to 0 and clears the saved progress. For any other row
            // only the saved progress is cleared, which needs the cache service. Either path
            // redraws the rows.
            case 18:
                if ((audioService != null) && (playlist != null)) {

                    boolean trackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean trackForcedToStop = false;

                    if (trackPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        trackForcedToStop = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        trackForcedToStop = true;
                    }

                    if (trackForcedToStop) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    // Downloads are only started for remote, non-live items. A null cache service
                    // falls back to a DOWNLOAD intent, which starts the service.
                    if ((currentItem != null) && (currentItem.isRemote()) && (!currentItem.type.isLiveStream())) {

                        if (cacheService != null) {
                            cacheService.download(currentItem.uri, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", currentItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if ((currentItem != null) && (currentItem.isRemote()) && (!currentItem.type.isLiveStream())) {
                        // The PendingIntent holds the whole play request, with its own request
                        // code, so the cache service can start playback when the download ends.
                        int autoPlayPosition = position;

                        // For playing after download, we use a PendingIntent so that the playlist can be loaded
                        // in case the app has been killed.

                        PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, autoPlayPosition, currentItem.title, RequestCodes.next());

                        if (autoPlayIntent != null) {

                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }

                            logEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            String error = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;

            // Stores the item and shows the progress dialog. Its onPrepareDialog starts the actual
            // fetch.
            case 6:
                if (playlist != null) {

                    final AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        trackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                break;

            // Play and stream both go through playTrackAt.
            case 15:
            case 14:
                playTrackAt(position);

                logEventName();
                getActivityTitleForAnalytics();
                break;

            case 19:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(currentItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", currentItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case 1:
                if (ringtoneAllowed) {
                    // When the system write-settings right is already held, the request goes
                    // straight to the storage permission step; otherwise the settings screen is
                    // shown first.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsThenRingtone(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsThenRingtone(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsThenRingtone(3, position);
                    }
                }
                break;

            // Unknown groups go to the superclass; every handled group returns true even when its
            // guard did nothing.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case com.ixlerel.dev33120.app971323.R.id.goto_current_track:
                boolean trackPlaying = false;
                int currentTrack = -1;
                // The same test onPrepareOptionsMenu uses to show this item, repeated because the
                // service may have changed since the menu was prepared.
                if ((playlist != null) && (audioService != null)) {
                    trackPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                }

                if ((trackPlaying) && (currentTrack != -1)) {
                    Intent intent = new Intent(this, Podcast_1603636697_5edbca7b2b_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast_1603636697_5edbca7b2b_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else {
                    String warning = getString(R.string.no_current_track);
                    Toast.makeText(this, warning, Toast.LENGTH_LONG).show();

                }
                handled = true;
                break;

            case com.ixlerel.dev33120.app971323.R.id.stop:
                if (audioService != null) {

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case com.ixlerel.dev33120.app971323.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }

            case com.ixlerel.dev33120.app971323.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            }

            case com.ixlerel.dev33120.app971323.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case com.ixlerel.dev33120.app971323.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case com.ixlerel.dev33120.app971323.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case com.ixlerel.dev33120.app971323.R.id.share:
                String trackName = "";

                // An active service's now-playing text is preferred, except for the no_track
                // placeholder. The current item's URI is appended either way.
                if ((audioService != null) && (audioService.isActive())) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (trackName.length() > 0) trackName += " ";
                        trackName += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without an active service, the local current item is formatted in full.
                    trackName = formatNowPlaying(playlist.getCurrentItem());
                }

                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppUtils.getAppName(this, podcastCategoryId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                handled = true;
                break;

            case com.ixlerel.dev33120.app971323.R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                logEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.ixlerel.dev33120.app971323.R.id.preferences:
                // Reuses the intent variable declared in the share case; all cases of a switch
                // share one scope.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        // An unhandled item, or a mode item chosen while there is no playlist, falls through to
        // the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Seeds the manager with an empty playlist built with the onCreate settings, then sends EXPAND
     * with the resource array ids, the file name and save-after-expanding. Progress shows until an
     * EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1603636697_5edbca7b2b_PlaylistManager.class);

        Playlist.PlaylistBuilder builder1 = new Playlist.PlaylistBuilder(this);
        builder1.folder = "Podcast_1603636697_5edbca7b2b/podcast_playlist_8";
        builder1.source = Playlist.PlaylistSource.MANUAL;
        builder1.shuffleMode = currentShuffleMode();
        builder1.repeatMode = Playlist.RepeatMode.OFF;
        builder1.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b_Episode";

        // The manager reads this static playlist as the template to expand into.
        Podcast_1603636697_5edbca7b2b_PlaylistManager.setCurrentPlaylist(builder1.build());

        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1603636697_5edbca7b2b_track_files);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1603636697_5edbca7b2b_track_titles);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1603636697_5edbca7b2b_track_descriptions);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1603636697_5edbca7b2b_track_types);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1603636697_5edbca7b2b_playlist.json");
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            // Dialog 2 shows track info and is built once. onPrepareDialog refills it on every
            // show.
            case 2:

                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(com.ixlerel.dev33120.app971323.R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear the flag, so the dialog is not restored after
                        // the next rotation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;

            // Dialog 3 is the indeterminate progress dialog shown while an info fetch runs.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog cancels the running fetch, and removeDialog
                        // discards the dialog instance.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            boolean show = (showingTrackInfo) && (trackInfoView != null);

            if (show) {

                TextView textview;
                View lineView;
                View headingView;

                textview = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.title_text);
                if (textview != null) {
                    // An empty title shows the track_has_no_title text instead.
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textview.setText(title);
                }

                headingView = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.artist_heading);
                lineView = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.artist_line);
                textview = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.artist_text);

                // Each optional section is a heading, a divider and a text. All three are shown
                // together or hidden with GONE, so an empty section leaves no gap.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textview != null) {
                        textview.setText(trackInfoArtist);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textview != null) textview.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.album_heading);
                lineView = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.album_line);
                textview = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textview != null) {
                        textview.setText(trackInfoAlbum);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textview != null) textview.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.year_heading);
                lineView = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.year_line);
                textview = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textview != null) {
                        textview.setText(trackInfoYear);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textview != null) textview.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.shoutcast_line);
                textview = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textview != null) {
                        textview.setText(trackInfoShoutcast);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textview != null) textview.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.description_heading);
                lineView = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.description_line);
                textview = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textview != null) {
                        textview.setText(trackInfoDescription);
                        textview.setVisibility(View.VISIBLE);

                        // The scroll is posted so that the saved offset is applied after the new
                        // text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textview != null) textview.setVisibility(View.GONE);
                }

            }
        }
        else if (id == 3) {
            // Preparing dialog 3 starts the fetch: a live stream uses StreamInfoTask, an asset
            // uses AssetInfoTask on its file descriptor, and anything else uses UrlInfoTask. No
            // item at all gives an error toast.
            final AudioItem currentItem = trackInfoItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    // A stream URI equal to lastBadHtml is not probed again; the dialog shows at
                    // once with empty metadata.
                    if (differsFromLastBad(currentItem.uri)) {

                        final AudioItem streamItem = currentItem;
                        Podcast_1603636697_5edbca7b2b.this.trackInfoItem = currentItem;
                        InfoCallback callback = new InfoCallback() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                setTrackInfo(streamItem, metadata);
                            }

                            // An html page instead of a stream is a bad stream; an unreachable
                            // one is unknown.
                            @Override
                            public void onError(String html, int code) {
                                if (code == StreamInfoTask.ERROR_HTML) {
                                    // Both outcomes pass through setTrackInfo with no metadata
                                    // (null or the empty instance), so the dialog still opens with
                                    // the item's title and description.
                                    streamBad();
                                }
                                else {
                                    streamUnknown();
                                }
                            }

                            public void streamBad() {
                                if (streamItem != null) {
                                    setTrackInfo(streamItem, null);
                                }
                            }

                            public void streamUnknown() {
                                if (streamItem != null) {
                                    setTrackInfo(streamItem, StreamMetadata.empty());
                                }
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        // Kept so that cancelling dialog 3 or destroying the activity can stop the
                        // probe.
                        trackInfoTask = streamInfoTask;

                        streamInfoTask.execute(new String[]{currentItem.uri});
                    }
                    else {
                        setTrackInfo(currentItem, StreamMetadata.empty());
                    }
                }
                else {
                    final AudioItem audioItem = currentItem;
                    Podcast_1603636697_5edbca7b2b.this.trackInfoItem = currentItem;
                    InfoCallback assetCallback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // Results are posted to handler because dialogs and toasts must be
                            // touched on the UI thread.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        if (info != null) {

                                            // An empty tag title falls back to the playlist item's
                                            // title.
                                            if ((info.title != null) && (info.title.length() > 0)) {
                                                trackInfoTitle = info.title;
                                            }
                                            else {
                                                trackInfoTitle = audioItem.title;
                                            }
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = info.comment;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                        else {
                                            Toast.makeText(Podcast_1603636697_5edbca7b2b.this, R.string.getting_track_info_error, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String error, int resId) {
                            final int messageResId = resId;
                            final String errorDetail = error;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        String separator = System.getProperty("line.separator");
                                        StringBuilder buffer = new StringBuilder();
                                        // A resource id of -1 means no specific message, so the
                                        // generic one is used. A detail text follows after two
                                        // line breaks.
                                        if (messageResId != -1) {
                                            buffer.append(getString(messageResId));
                                        }
                                        else {
                                            buffer.append(getString(R.string.getting_track_info_error));
                                        }
                                        if (errorDetail != null) {
                                            buffer.append(separator).append(separator);
                                            buffer.append(errorDetail);
                                        }

                                        Toast.makeText(Podcast_1603636697_5edbca7b2b.this, buffer.toString(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    if (currentItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(assetCallback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String audioUri = currentItem.uri;
                            // Example: folder "Podcast_1603636697_5edbca7b2b/podcast_playlist_8"
                            // and uri "ep1.mp3" open
                            // "Podcast_1603636697_5edbca7b2b/podcast_playlist_8/ep1.mp3" from
                            // assets. An empty folder leaves the URI as it is.
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                audioUri = audioFolder + "/" + audioUri;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor. The catch clears the fetch state and reports the URI.
                            AssetFileDescriptor fd = getAssets().openFd(audioUri);

                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});

                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        String separator = System.getProperty("line.separator");
                                        StringBuilder buffer = new StringBuilder();
                                        buffer.append(getString(R.string.getting_track_info_error));
                                        buffer.append(separator).append(separator);
                                        buffer.append(audioItem.uri);

                                        Toast.makeText(Podcast_1603636697_5edbca7b2b.this, buffer.toString(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                    }
                    else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(assetCallback);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{currentItem.uri});
                    }
                }
            }
            else {
                // Without an item the dialog is removed again on the next message and an error
                // toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);

                            Toast.makeText(Podcast_1603636697_5edbca7b2b.this, R.string.getting_track_info_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.ixlerel.dev33120.app971323.R.menu.podcast_list_options_menu, menu);

        MenuItem share = null;

        // The share item is pinned to the toolbar with its icon, or removed when the share action
        // is off.
        if (showShareAction) {
            share = menu.findItem(com.ixlerel.dev33120.app971323.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(com.ixlerel.dev33120.app971323.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.ixlerel.dev33120.app971323.R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.ixlerel.dev33120.app971323.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.ixlerel.dev33120.app971323.R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady, which onCreateOptionsMenu replays and instance state preserves.
     */
    private void showRefreshProgress() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the progress and always clears the pending flag, so a later menu build does not
     * reopen it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Go-to-current-track is visible only when the service holds this playlist and it has a
        // current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean trackPlaying = false;
            int currentTrack = -1;
            if ((playlist != null) && (audioService != null)) {
                trackPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
            }
            boolean showGotoItem = trackPlaying && (currentTrack != -1);
            item.setVisible(showGotoItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 resume the ringtone request with the stored track position. A cancelled
        // request has an empty result array and is dropped.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result array is empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after any result, including codes handled by the
        // superclass.
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before Android 6.0 (API 23) the right needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private boolean isPhoneSupported() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as supported. Only PHONE_TYPE_NONE rejects the device.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        // Only the plain mounted state counts; read-only mounting is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b.PlaylistManager.action.SAVE", null, this, Podcast_1603636697_5edbca7b2b_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1603636697_5edbca7b2b_playlist.json");
        // The manager reads the playlist to save from its static slot, so it is set before the
        // service starts.
        Podcast_1603636697_5edbca7b2b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Handles cache broadcasts: status changes redraw the list, a deletion of a track in this
     * playlist shows a toast, and a LOADED broadcast for either of this screen's cache files
     * resyncs and redraws. Errors with a non-empty message are shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(fromUri);
                }

            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(fromUri);
                }

            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {

                    int pos = playlist.indexOfUri(fromUri);
                    if (pos != -1) {
                        Toast.makeText(Podcast_1603636697_5edbca7b2b.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }

            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");

                // Only the two file names chosen in onStart and the connection callback trigger a
                // resync; other screens' cache files are ignored.
                if ((filename != null) && ((filename.equals("audio_cache.dat") || filename.equals("Podcast_1603636697_5edbca7b2b_cache.dat")))) {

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
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast_1603636697_5edbca7b2b.this, message, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    // Brings the cache status of the playlist items in line with the files and the current playback.

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
            super();
        }

        @Override
        protected final Boolean doInBackground(Void... v) {
            // Walks each playlist item with a cache entry, bringing its downloaded flag in line
            // with the file on storage. With a service bound it also fixes stale playing statuses
            // and mirrors the current track's state. Cancellation is checked before each item, and
            // the result says whether anything changed.
            boolean hadChange = false;

            // Runs off the UI thread and reads playlist and audioService from the
            // activity directly. If either playlist or cacheService is missing, the task reports
            // no change.
            final AudioCacheService cacheService = Podcast_1603636697_5edbca7b2b.this.cacheService;
            if ((playlist != null) && (cacheService != null)) {

                // Both StorageUtils answers are read once per run and used for every item.
                boolean hasStoragePermission = StorageUtils.isAvailable();
                boolean downloadRestricted = StorageUtils.isDownloadAllowed();

                if (audioService != null) {

                    boolean trackPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, a placeholder item is compared
                    // instead. The checks below also test trackPlaying on its own.
                    AudioItem playingItem = trackPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();

                    for (int i = 0; (i < size) && (!isCancelled()); i++) {

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;

                        String audioUri = audioItem.uri;
                        boolean thisTrackPlaying = audioItem.isSameAs(playingItem);

                        if (cacheService.isInCache(audioUri)) {

                            CacheItem cacheItem = cacheService.getCacheItem(audioUri);

                            // Example: flagged downloaded but the file is gone, so the flag is
                            // cleared. Not flagged but status DOWNLOADED with the file present, so
                            // the flag is set; file absent, so the status becomes NONE.
                            if (cacheItem.downloaded) {
                                // Remove if storage is not usable or the file doesn't exist.
                                if ((!hasStoragePermission) || (!isCachedFilePresent(cacheService, cacheItem.fileName))) {
                                    cacheService.setFlag(audioUri, false);
                                    hadChange = true;
                                }
                            }
                            else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    if (hasStoragePermission && isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        // Add if file exists.
                                        cacheService.setFlag(audioUri, true);
                                    }
                                    else {
                                        // Remove if file doesn't exist.
                                        cacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                    }
                                    hadChange = true;
                                }
                            }

                            CacheItem.CacheStatus status = cacheItem.status;

                            // While downloadRestricted is true, queued remote, non-live items are
                            // submitted to the cache service again.
                            if (downloadRestricted && (status == CacheItem.CacheStatus.QUEUED)) {
                                if ((audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                                    cacheService.download(audioItem.uri, false);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                // A row marked playing or streaming that the service is not
                                // playing from this playlist is set to STOPPED.
                                if ((!thisTrackPlaying) || (!trackPlaying)) {

                                    // Stop if cache shows playing or streaming but isn't.
                                    cacheService.setStatus(audioUri, CacheItem.CacheStatus.STOPPED);
                                    hadChange = true;
                                }
                            }
                        }

                        // The current track mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. A stopped service leaves the status
                        // unchanged.
                        if (trackPlaying && thisTrackPlaying) {

                            // Sync cache to current playback status.

                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(audioUri, CacheItem.CacheStatus.STREAMING);
                                    hadChange = true;
                                }
                                else {
                                    cacheService.setStatus(audioUri, CacheItem.CacheStatus.PLAYING);
                                    hadChange = true;
                                }
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(audioUri, CacheItem.CacheStatus.PAUSED);
                                hadChange = true;

                            }
                        }
                    }
                }
                else {
                    // Without a service only the file flags are reconciled; playback statuses are
                    // left alone.
                    int size = playlist.size();

                    for (int i = 0; (i < size) && (!isCancelled()); i++) {

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;

                        String audioUri = audioItem.uri;

                        if (cacheService.isInCache(audioUri)) {

                            CacheItem cacheItem = cacheService.getCacheItem(audioUri);

                            if (cacheItem.downloaded) {
                                // Remove if storage is not usable or the file doesn't exist.
                                if ((!hasStoragePermission) || (!isCachedFilePresent(cacheService, cacheItem.fileName))) {
                                    cacheService.setFlag(audioUri, false);
                                    hadChange = true;
                                }
                            }
                            else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    if (hasStoragePermission && isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        // Add if file exists.
                                        cacheService.setFlag(audioUri, true);
                                    }
                                    else {
                                        // Remove if file doesn't exist.
                                        cacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                    }
                                    hadChange = true;
                                }
                            }
                        }
                    }
                }
            }

            return hadChange;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean hadChange) {
            // The list is redrawn only when a sync that was not cancelled changed something.
            if ((!isCancelled()) && (hadChange) && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // PlaylistManager callbacks.

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced, so it compares the service
                // against the old playlist. A service holding no playlist counts as playing this
                // one.
                boolean isPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the new playlist keeps the old shuffle mode while
                // repeat always goes back to OFF.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Podcast_1603636697_5edbca7b2b_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    // A loaded playlist is saved again here; the expanded path asked the manager
                    // to save it with SAVE_AFTER_EXPANDING instead.
                    savePlaylistToFile();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load leads to a fresh expansion from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Podcast_1603636697_5edbca7b2b_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Progress is hidden even when no playlist came back.
                hideRefreshProgress();
            }
            else if ("com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name this enum does not
                    // define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    private Playlist.ShuffleMode currentShuffleMode() {

        // The mode comes from the local playlist first, then the service, and finally SEQUENTIAL
        // when neither exists.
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

    // AudioService callbacks.

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Don't handle messages for playlists other than the current playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is looked up again here after onStop clears it.
                if (seekBar == null) {
                    // The seek bar is looked up again after onStop has cleared it.
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    // The service is known to be non-null here, because isCurrentPlaylistPlaying
                    // returned true. The maximum is refreshed on each update so that a track
                    // change adjusts it.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }

            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Service errors replace the title text, which onSaveInstanceState then keeps
                    // across rotation.
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Each run applies blinkVisible and then flips it. Example: starting from false, the first run
     * hides the time and the second shows it. Nothing flips while the view is null.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service's position on the seek bar and as text. While playing it reposts itself
     * every 1000 ms on the seek bar, and it stops once playback stops or the seek bar or service
     * is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getCurrentPosition();

                    // A position of -1 is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if ((audioService.isPlaying())) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean isCurrentPlaylistPlaying() {
        // Depends only on the service holding the same playlist, not on whether it is playing.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Creates the adapter on first use, or gives the existing one the new playlist and cache. It
     * then scrolls to the saved position and applies pending auto-play under the same rules as
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1603636697_5edbca7b2b));
        }
        else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);

                if (cacheService != null) {
                    audioAdapter.setCache(cacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {

                // An explicit track from the launching intent wins. It starts only when the
                // service is stopped or is paused on another playlist.
                if (autoPlayTrack >= 0) {

                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    if ((audioService.isStopped()) || (audioService.isPaused() && (!playlistPlaying))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else {

                    // Nothing is pending, so there is nothing more to do.
                    if (!autoPlayPending) return;
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    if ((audioService.isStopped()) || (audioService.isPaused() && (!playlistPlaying))) {
                        playTrackAt(0);
                    }
                }
                // Once a service was available the request counts as handled, whether or not
                // playback started.
                autoPlayPending = false;
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // The activity's own preferences; 0, the first row, is used when no position has been
            // saved yet.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) return;

        // Example: rows 3 to 9 fully visible saves 3. No fully visible row, or an empty list,
        // gives -1, which is saved as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                // The playback state name and current track index are stored alongside the list
                // position.
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

}
