/*
 * Shows a podcast episode list in a RecyclerView and drives playback, caching and sound setting
 * through bound services and local broadcasts. onCreate either builds the playlist from resource
 * arrays or asks the playlist manager service to load a saved one. When the manager's broadcast
 * arrives, the playlist is adopted here and handed to the audio service. onStart binds the audio
 * and cache services and registers four receivers, and onStop undoes all of it after saving the
 * playlist. Buttons and context menu choices become intents started on the audio or cache service.
 * CacheSyncTask reads the shared playlist, audioService and cacheService fields off the main
 * thread to reconcile cache entries with storage and player state.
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
 * The activity passes itself to the adapter three times, as the click, episode click and context
 * menu listener. Row taps open the episode screen, and long presses build a context menu whose
 * item id is the list position and whose group id is the action. onContextItemSelected later
 * decodes both.
 */
public class Podcast_1603634466_4dce25ce14
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.EpisodeClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    /**
     * Read in onCreateItemContextMenu. While true, remote items that are not yet cached can offer
     * the two download entries.
     */
    private static boolean downloadAllowed = true;

    /**
     * Shared by every instance; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog is shown while an item's metadata is fetched. It is removed and replaced
     * by DIALOG_TRACK_INFO once the result or a fallback is ready.
     */
    private static final int DIALOG_TRACK_PROGRESS = 3;

    // Request code used when asking the user for the write settings permission.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups.
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * The group ids RINGTONE, NOTIFICATION and ALARM double as permission request codes.
     * requestStorageAndSetSound passes the type as the request code, and
     * onRequestPermissionsResult switches on these same values, so they must stay distinct from
     * any other request code this activity uses.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * Each context menu item is added with one of these groups as its group id and the list
     * position as its item id, so the handler gets the action from getGroupId and the row from
     * getItemId.
     */
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAM = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    // Saved instance state keys.
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Each key is written in onSaveInstanceState and read back in onCreate. The pending track and
     * the last uri are stored under the literal keys "GettingTrackInfo" and "LastBad7Html" instead
     * of constants.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds progressActive, so a refresh spinner that was pending before a restart is started
     * again once the options menu exists.
     */
    private static final String START_PROGRESS_ON_READY = "StartProgressWhenActionReady";
    private static final String TRACKINFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Pushed to the cache service as its active file on connect and on each later onStart. A
     * LOADED broadcast naming this file, or the one below, triggers a fresh cache sync.
     */
    private static final String cacheFileName = "audio_cache.dat";
    /**
     * Preloaded on the cache service alongside the active file. It is also one of the two names
     * that make a LOADED broadcast trigger a resync.
     */
    private static final String playlistCacheFileName = "Podcast_1603634466_4dce25ce14_cache.dat";
    /**
     * Every request to the playlist manager passes this name: load in onCreate, expand, save, and
     * the load intent nested in each play intent. All of them therefore refer to the same stored
     * playlist.
     */
    private static final String playlistFileName = "Podcast_1603634466_4dce25ce14_playlist.json";
    /**
     * Used as the playlist folder. onPrepareDialog joins it in front of an asset item's uri to
     * open the asset, and setTrackAsSound passes the folder to the ringtone service.
     */
    private static final String filenameBase = "Podcast_1603634466_4dce25ce14/podcast_playlist_23";

    /**
     * Kept so the status line survives recreation. onSaveInstanceState stores it and onCreate
     * writes it back into the title view.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The bound flag is set only in the connection callback. The binding flag is set just before
     * bindService, so onStart does not bind a second time while a connection is still pending.
     * onStop clears both only when the service had been bound.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Null until cacheConnection connects and again after onStop. Methods that use it check for
     * null and otherwise fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Each receiver field is non-null only between onStart and onStop. The null check in onStart
     * keeps a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds only the most recent CacheSyncTask. startCacheSync overwrites it on every call, and
     * onStop cancels whatever task it holds.
     */
    private CacheSyncTask refreshTask;

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to fill the
     * dialog and read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Snapshot of what the track info dialog shows. It is written by setTrackInfo or the info
     * callbacks, saved in onSaveInstanceState, and restored in onCreate so the dialog can be
     * rebuilt after rotation.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * The item whose metadata is being fetched. It is parcelled in onSaveInstanceState so the
     * progress dialog can start a new fetch after recreation, and it is cleared when a result
     * arrives or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task. Cancelling the progress dialog and onDestroy both cancel it
     * through this reference.
     */
    TrackInfoTask currentTask;

    /**
     * The most recent HTML that gave us no info.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays hold entries the playlist manager must expand. It decides
     * between asking the manager for a load and building the list directly. It also gates the save
     * in onStop and the ad hook in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. onServiceConnected or
     * updateList consumes it once by playing track 0, unless that would cut into other playback.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the instance is retained across a configuration change and cleared on every pause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Means the refresh spinner should be running but the menu item did not exist yet.
     * onCreateOptionsMenu sees the flag and starts the spinner through updateRefreshMenu, which
     * then clears it.
     */
    private boolean progressActive;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely. It is set whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it. onCreate uses it to request a maxAge of 0 instead of a day when loading the
     * playlist.
     */
    boolean showingTrackInfo;

    /**
     * The list shown here. It may be the same object the audio service holds after
     * onServiceConnected adopts the service's copy. The receivers replace it whenever the manager
     * loads or expands a list.
     */
    private Playlist playlist;
    private CacheSnapshot cacheIndex;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    private int toolbarColor;

    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getCategoryId, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int defaultTitleId = -1;

    /**
     * Together with pendingItemId, this carries a set-as-sound request across the rationale
     * dialog, the system permission prompt and the write settings screen. -1 means no request is
     * pending, and every exit path resets both fields to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;

    /**
     * Reassigned from PodcastPreferences in onStart. The intents built here always pass the
     * literal 2 as the player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** The one and only cached status toast. */
    private Toast statusToast = null;

    private int unsetSeekPosition = -536870913;
    private int unsetPlayPosition = -536870913;

    /**
     * Each of these flags gates its context action in onContextItemSelected. While a flag is
     * false, selecting that group does nothing and the handler still returns true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareEnabled adds a Share entry to every item's context menu and allows handling it.
     * shareMenuVisible keeps the toolbar share action, pinned as always shown; when it is false
     * the action is removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped on each run of titleBlinker, so the time view alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created during construction on the main thread. Metadata callbacks post their dialog work
     * through it so showDialog and removeDialog run there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It takes priority
     * over autoPlayOnStart and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio service. On connect it merges the activity's playlist with the one
     * the service already holds, starts a cache sync and performs any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder. The playlist branch below runs only
            // when this reference resolves to a non-null service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isDebugLogging();

            if (playlist != null && audioService != null) {
                // Take over the service's playlist if it is the same one, otherwise
                // hand ours to the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist, it is adopted only when
                // isSamePlaylist matches, keeping the service's own instance with its current
                // track, and the adapter is pointed at it. A different playlist is left alone, so
                // the service keeps playing it. A service with no tracks receives ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }

                isCacheEnabled();
                startCacheSync();

                // Immediately play a track, unless that interrupts playback (as in updateList).
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // canAutoPlay is true when the service is stopped, or paused on a different
                // playlist, so playing audio is never interrupted. An explicit track beats
                // autoPlayOnStart. Both flags are cleared even when nothing was played, so auto
                // play is tried only once per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Makes onPrepareOptionsMenu run again now that audioService is set, which can reveal
            // the go-to-current-track item.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it registers this screen's cache files, marks
     * the audio service active if it plays our list, shares the service with the adapter and
     * starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // From here on, playTrackAt, the context menu and CacheSyncTask talk to the service
            // directly instead of sending intents.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Push our cache filenames to the service.
            cacheService.setActiveFile(cacheFileName);
            // Runs before the sync below, so the entries for this screen's files are requested
            // before CacheSyncTask reads them.
            cacheService.preloadFile(playlistCacheFileName);
            isCacheEnabled();

            // Marks the audio service active only when it holds the same playlist as this screen.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Lets the rows show per-item cache state. Without it the adapter has no cache to
            // consult.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Grab the playlist items' cache entries.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The cacheService field itself stays set until onStop nulls it. The cached index and
            // the adapter's cache are dropped here.
            cacheServiceBound = false;
            cacheIndex = null;
            isCacheEnabled();

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each run alternates the current time view between visible and invisible, so repeated
     * scheduling makes it blink. The Blinker class decides the timing.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ?
                                           View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time text. It reschedules itself every
     * 1000 ms only while the service reports playing, and it stops after the first run otherwise
     * or when the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means the service has no position. The time text then falls back to
                    // "0:00", while the bar is given -1, which ProgressBar clamps to its minimum.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugLogging();
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. PendingIntent matching
     * ignores extras, so callers must pass a fresh request code, as onContextItemSelected does
     * with RequestCodes.next(). Otherwise two tracks could share one pending intent carrying the
     * first track's extras.
     */
    static PendingIntent buildPlayPendingIntent(
                                                Context context, Playlist list, int index,
                                                String ringTitle, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, list, index, ringTitle), 0);
    }

    /**
     * Builds a PLAY intent aimed at AudioService that carries the track index, player type 2, the
     * playlist id when a list is given, the manager's action prefix and an optional title. It also
     * nests a pending intent for the playlist manager's load of playlistFileName, created with its
     * own new request code.
     */
    private static Intent buildPlayIntent(
                                          Context context, Playlist list, int index,
                                          String ringTitle)
    {
        // Get an intent to play the track, without a URI and with a target class.
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY",
                                   null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", index);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

        // With a null list the playlist id extra is left out; only the index and the other extras
        // are sent.
        if (list != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", list.id);
        }

        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1603634466_4dce25ce14_PlaylistManager.getActionPrefix());

        if (ringTitle != null && !ringTitle.isEmpty()) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", ringTitle);
        }

        // createLoadIntent is given the same file name used by this screen's load, save and expand
        // requests.
        Intent loadIntent = Podcast_1603634466_4dce25ce14_PlaylistManager.createLoadIntent(context, playlistFileName);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds the share line for an item: the title, then the non-empty album, artist and date in
     * brackets, then a space and the uri, all wrapped in the listening_to string. For example,
     * title "Ep 1" with only artist "Host" gives "Ep 1 (Host) " plus the uri. An item without a
     * title uses just its uri, and a null item gives an empty insertion.
     */
    private String describeTrack(AudioItem song)
    {
        String shoutcast, titleAlbum, tempTitle;
        boolean hasAlbum, hasArtist, hasYear;
        Date date;

        shoutcast = "";

        // A null song leaves the inserted text empty, but the result still passes through
        // getString, so it is never an empty string.
        if (song != null) {
            tempTitle = song.title;
            if (tempTitle != null && tempTitle.length() > 0) {
                titleAlbum = song.album;
                String tempArtist = song.artist;
                String tempYear = song.date;

                hasAlbum = titleAlbum != null && titleAlbum.length() > 0;
                hasArtist = tempArtist != null && tempArtist.length() > 0;
                hasYear = tempYear != null && tempYear.length() > 0;

                // Separators depend on which parts exist. Album first, then ", artist", then ",
                // date". Without an album, the artist leads; with the date alone it follows the
                // bracket directly. The date string goes through DateParser and is then formatted
                // as an abbreviated locale date.
                if (hasAlbum || hasArtist || hasYear) {
                    tempTitle += " (";

                    if (hasAlbum) {
                        tempTitle += titleAlbum;
                        if (hasArtist) {
                            tempTitle += ", " + tempArtist;
                        }
                        if (hasYear) {
                            date = DateParser.parse(tempYear);
                            tempTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        tempTitle += tempArtist;
                        if (hasYear) {
                            date = DateParser.parse(tempYear);
                            tempTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        date = DateParser.parse(tempYear);
                        tempTitle += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    tempTitle += ")";
                }

                // The title is non-empty at this point, so a single space always separates it from
                // the uri.
                if (tempTitle.length() > 0) {
                    tempTitle += " ";
                }

                shoutcast = tempTitle + song.uri;
            }
            else {
                // Without a title only the uri is used, and only when it is non-empty.
                tempTitle = song.uri;
                if (tempTitle != null && tempTitle.length() > 0) {
                    shoutcast = song.uri;
                }
            }
        }

        String description = getString(R.string.listening_to, shoutcast);

        return description;
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, this shows a
     * rationale first when the platform asks for one, or otherwise requests the permission
     * directly; the result comes back through onRequestPermissionsResult. If it is already
     * granted, the type is mapped to a RingtoneManager constant right away and the pending fields
     * are cleared.
     */
    private void requestStorageAndSetSound(final int type, final int itemId)
    {
        pendingPermissionType = type;
        pendingItemId = itemId;

        // The pending fields must be set before any dialog or prompt, because the callbacks read
        // them instead of the parameters.
        int permCheck = ContextCompat.checkSelfPermission(this,
                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The user previously declined, explain why the permission is needed.
                String rationaleMessage = getString(R.string.file_save_permission_request);
                showPermissionRationale(rationaleMessage,
                        new DialogInterface.OnClickListener()
                        {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // pendingPermissionType is used as the request code, so
                            // onRequestPermissionsResult can tell ringtone, notification and alarm
                            // apart, while pendingItemId still holds the row.
                            ActivityCompat.requestPermissions(Podcast_1603634466_4dce25ce14.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            // Forget the permission request.
                            pendingPermissionType = -1;
                            pendingItemId = -1;
                            break;
                        }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the rationale with back or an outside tap drops the request
                        // in the same way the negative button does.
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
                return;
            }

            // No explanation needed, request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            return;
        }

        // The permission is already granted. Group ids 1, 2 and 3 map to the ringtone,
        // notification and alarm types; any other value sets nothing but still clears the pending
        // request below.
        switch (type) {
        case CONTEXT_GROUP_RINGTONE:
            setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
            break;
        case CONTEXT_GROUP_NOTIFICATION:
            setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case CONTEXT_GROUP_ALARM:
            setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * Called by the stream metadata callback. It clears currentTask and pendingTrack at once, so a
     * recreation in the meantime will not restart the fetch. The dialog work is posted to the
     * handler: drop the progress dialog, fill the fields from the metadata, reset the scroll and
     * show the info dialog.
     */
    void loadTrackInfo(final AudioItem song, final StreamMetadata ti)
    {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_PROGRESS);
                    setTrackInfo(song, ti);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(song.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then stores its enum name
     * under REPEAT_MODE in a private preferences file. commit() writes synchronously. A non-empty
     * info string is then shown in the shared status toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String info)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // This preferences file is separate from the per-activity one that savePlaylistState and
        // restoreScrollPosition use.
        SharedPreferences defPrefs = getSharedPreferences(
                                                  "com.ixlerel.dev33120.app971323.SoundBoardActivity", MODE_PRIVATE);
        if (defPrefs != null) {
            SharedPreferences.Editor editor = defPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display a given message.
        if (info != null && info.length() > 0 && info != null && info.length() > 0) {
            // The toast is created once with empty text and then retargeted, so quick successive
            // mode changes replace the message instead of queueing new toasts.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(info);
                statusToast.show();
            }
        }
    }

    /**
     * Applies the play order to the service and the local playlist, as setRepeatMode does with the
     * repeat mode, then shows info in the same toast. Menu choices pass null and change it silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String info)
    {
        // With no bound service, only the local playlist changes; the mode reaches the service
        // later along with the playlist.
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        if (info != null && info.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(info);
                statusToast.show();
            }
        }
    }

    /**
     * Fills the track info fields from an item and its stream metadata, if any.
     */
    private void setTrackInfo(AudioItem song, StreamMetadata ti)
    {
        // Fills the info fields from the item and optional stream metadata.
        String shoutcast;
        // Compared by reference, so only the exact instance StreamMetadata.empty() returns counts as
        // no metadata. Example: item "Radio" with stream title "Song" gives "Radio", a blank line,
        // then "Song"; an empty stream title keeps just "Radio". A status of 0 reads as offline,
        // any other value as online.
        if (ti != null && ti != StreamMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            trackTitle = ti.getSongTitle().length() > 0 ? song.title + lineSep + lineSep + ti.getSongTitle() : song.title;
            shoutcast = new StringBuilder()
                    .append(getString(ti.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(lineSep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(ti.currentListeners), Integer.valueOf(ti.uniqueListeners))).append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(ti.peakListeners))).append(lineSep)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(ti.maxListeners))).append(lineSep)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(ti.bitrate))).toString();
        }
        else {
            trackTitle = song.title;
            shoutcast = "";
        }

        // Artist, album and year are cleared so onPrepareDialog hides their sections. For streams,
        // the metadata block goes in trackShoutcast and the item's own description is kept.
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = song.description;
    }

    /**
     * The same listener handles both buttons and tells them apart by the which value. The cancel
     * listener covers back presses and outside taps, which trigger neither button.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }

    private static boolean isDebugLogging()
    {
        return false;
    }

    /**
     * False for a missing service or a null or empty name. Otherwise it asks whether the path the
     * service reports for the name exists on disk.
     */
    private boolean cacheFileExists(AudioCacheService cacheService, String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. A null uri gives false, which
     * makes onPrepareDialog show empty metadata instead of fetching.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Positions from the service and from broadcasts are passed straight through as milliseconds.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Used when the app may not write system settings. On OK it opens the system screen for this
     * package with REQUEST_WRITE_SETTINGS. onActivityResult then resumes with the storage step
     * using the pending fields kept here. Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsThenSave(final int type, final int itemId)
    {
        pendingPermissionType = type;
        pendingItemId = itemId;

        String rationaleMessage = getString(R.string.write_settings_permission_request);

        showPermissionRationale(rationaleMessage,
                                new DialogInterface.OnClickListener()
                                {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Send the user to the system screen for this permission.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package in this URI must match the application id, or the
                            // settings screen opens the page of another app.
                            intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            // Forget the permission request.
                            pendingPermissionType = -1;
                            pendingItemId = -1;
                            break;
                        }
                        }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                }
            });
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current
     * track and player state when it is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign the playlist field before calling, so newPlaylist and playlist are
        // normally the same object. Without a service or a new list, nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When equals reports a difference and the service's list is not the same
                // playlist, the method returns without handing over. The service keeps playing its
                // own list, as in onServiceConnected.
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept only if it still points at the item the service is
                    // playing. Otherwise the item is looked up in the new list, first as the same
                    // item and then by uri. For example, if a refresh moves the playing episode
                    // from index 4 to 5, the uri lookup returns 5.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 ||
                        !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()))
                    {
                        // Locate the service's current item in the new playlist.
                        AudioItem currentSong = audioService.getCurrentItem();
                        if (currentSong != null) {
                            oldIndex = newPlaylist.indexOf(currentSong);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentSong.uri);
                            }
                        }
                        else {
                            oldIndex = -1;
                        }
                    }

                    // An index that is not valid, such as -1 when the item has gone, leaves the
                    // new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Copies the service's playback state onto the list even when equals matched, so
                // the rows reflect what the service is doing.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Reached whenever the service holds no playlist or the list passed the checks above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The title view is looked up lazily and nulled in onStop and after playTrackAt, so it is
     * found again against the current layout.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private static boolean showsNowPlayingText()
    {
        return false;
    }

    /**
     * Moves the local cursor, then needs both the adapter's item at that position and a service.
     * The service gets the playlist and is marked active, then a play intent with the index is
     * started, and a bind follows if none exists yet. With no item or no service, only the local
     * index changes.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter rather than the playlist, so a missing adapter
        // prevents playback even when the playlist exists.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // The action and class come from the live service, so the intent reaches the same
            // service this screen is bound to.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", position);

            // Resume from the position the cache remembers, if any.
            if (cacheService != null) {
                // A stored cache progress of 0 or more becomes SEEK_TO. For example, 90000 makes
                // playback resume 90 seconds in, while -1 leaves the extra out and the service
                // decides where to start.
                int available = cacheService.getProgress(item.uri);
                if (available >= 0) {
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", available);
                }
            }
            startService(intent);
            // Cleared so the next setStatusText looks the view up again.
            titleView = null;

            // startService runs first so the service is started, and then a bind follows only when
            // no connection exists yet.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and,
     * for ringtones only, a phone radio. Each failure shows its own long toast and stops. On
     * success, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setTrackAsSound(int position, int type)
    {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem song = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (song == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (song.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A device without a phone type cannot take a ringtone, but notification and alarm sounds
        // still go through.
        if (!isCellularCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", song);
        intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private static boolean isCacheEnabled()
    {
        return true;
    }

    /**
     * Returns OFF in every case. The playlist receivers apply it to each loaded or expanded list,
     * so those always start with repeat off whatever setRepeatMode stored.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private String getSoundTypeName(int type)
    {
        // Only the three RingtoneManager types have names; any other type throws
        // IllegalArgumentException. The callers here pass only those three.
        String result;
        int stringId;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        result = getString(stringId);
        return result;
    }

    private static boolean isAutoPlayOnLoad()
    {
        return false;
    }

    private static String getEventPrefix()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the resource tracks into a playlist. First an empty
     * template is published as the manager's current playlist: folder, manual source, the present
     * shuffle mode, repeat off and the episode activity class. The resource array ids, the file
     * name and a save-after flag go in the intent, and the refresh spinner starts. The result
     * returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylistService()
    {
        Intent intent =
                        new Intent("com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.action.EXPAND",
                                null, getApplicationContext(), Podcast_1603634466_4dce25ce14_PlaylistManager.class);

        // Give the manager an empty template of the playlist to fill.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The template keeps the current shuffle mode through getShuffleMode, so a refresh does
        // not reset shuffle.
        builder.folder = filenameBase;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14_Episode";
        Podcast_1603634466_4dce25ce14_PlaylistManager.setCurrentPlaylist(builder.build());

        // These four array ids must match those used in onCreate's resource build and in
        // Playlist.isExpandable, so both paths describe the same tracks.
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1603634466_4dce25ce14_track_files);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1603634466_4dce25ce14_track_titles);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1603634466_4dce25ce14_track_descriptions);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1603634466_4dce25ce14_track_types);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                playlistFileName);

        // Save again once the tracks are expanded.
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // startService must follow setCurrentPlaylist, because the template is handed over through
        // that static setter, not through the intent.
        startService(intent);

        // If the menu does not exist yet, this only records that the spinner should start once it
        // does.
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use with this activity as all three listeners, and later only
     * swaps the playlist and cache underneath it. It restores the saved scroll position, then
     * performs any pending auto play if a service is connected. Without a service the flags stay
     * set for onServiceConnected.
     */
    private void updateList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                                            this,
                                            this,
                                            this,
                                            playlist,
                                            cacheService,
                                            R.layout.podcast_list_row_podcast_1603634466_4dce25ce14));
        }
        else {
            // Just change the playlist out from under the adapter.
            PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
            // A null cacheService is not pushed, so the adapter keeps any cache it had; onStop and
            // onServiceDisconnected clear it explicitly.
            if (adapt != null) {
                adapt.setPlaylist(playlist);

                if (cacheService != null) {
                    adapt.setCache(cacheService);
                }
            }
        }

        // Runs on every update, so a playlist arriving from the manager lands at the position
        // savePlaylistState stored.
        restoreScrollPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // Same rule as onServiceConnected: play only when the service is stopped, or paused on
        // another playlist. The explicit track wins over autoPlayOnStart, and both are cleared at
        // the end.
        if (autoPlayTrack >= 0) {
            boolean shouldPlay = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !shouldPlay)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else {
            if (!autoPlayOnStart) {
                return;
            }
            boolean shouldPlay = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !shouldPlay)) {
                playTrackAt(0);
            }
        }

        autoPlayOnStart = false;
    }

    /**
     * Prefers the local playlist's mode, then the service's mode, then SEQUENTIAL. The receivers
     * call it before replacing the playlist field, so the old list's mode carries over to the new
     * one.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                }
                else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Scrolls the list to the position saved by savePlaylistState().
     */
    private void restoreScrollPosition()
    {
        // Reads the per-activity preferences that savePlaylistState writes; a missing key scrolls
        // to position 0.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Looks the time view up lazily, like titleView; it stays cached until the activity is gone.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Remembers the top visible list position and the playlist's player state.
     */
    private void savePlaylistState()
    {
        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, for example with an empty list or very tall rows, and
        // is stored as 0.
        int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (itemIndex == -1) {
            itemIndex = 0;
        }

        // The current track may be stored as -1 when the list has none. The player state is stored
        // by its enum name.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt("listIndex", itemIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether or not it is
     * playing. The prev, next and receiver paths depend on that wider meaning.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 (Marshmallow) writing settings is assumed allowed. From API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void startCacheSync()
    {
        // A new task is created on every call. AsyncTask.execute runs tasks on the default serial
        // executor, so overlapping syncs run one after another.
        refreshTask = new CacheSyncTask();
        if (refreshTask != null) {
            refreshTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE, as on Wi-Fi-only
     * tablets, returns false.
     */
    private boolean isCellularCapable() {
        TelephonyManager telManager =
                                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null ||
               telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, expanding the action view shows the spinner and clears
     * progressActive. Without it, progressActive is set so onCreateOptionsMenu starts the spinner
     * later.
     */
    private void updateRefreshMenu()
    {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        progressActive = startWhenReady;
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending flag, so a later menu
     * rebuild will not restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    /**
     * Publishes the current playlist through the manager's static setter and then sends SAVE with
     * the shared file name. The setter must come first, because the intent carries only the name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.action.SAVE", null,
                this, Podcast_1603634466_4dce25ce14_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                playlistFileName);

        Podcast_1603634466_4dce25ce14_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onEpisodeClick(int position)
    {
        // Negative positions, such as a missing adapter position, are ignored.
        if (position < 0) {
            return;
        }

        // Open the details of this podcast episode.
        Intent intent = new Intent(this, Podcast_1603634466_4dce25ce14_Episode.class);
        // CLEAR_TOP reuses an episode screen already on the back stack instead of stacking
        // another. The episode activity reads TRACK_INDEX to pick the item.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The episode screen gets the playlist through the manager's static field, so it must be
        // set before the activity starts.
        Podcast_1603634466_4dce25ce14_PlaylistManager.setCurrentPlaylist(playlist);

        // The start is wrapped in a runnable handed to AdManager, which runs it after an ad.
        AdManager.runAfterAd(this, new IntentRunnable(this, intent));
    }

    /**
     * Adds entries by item state. An out-of-range row gets no menu at all. Without the cache
     * service, only Share can be added. Remote items not yet cached get download, stream and
     * transport entries; local or cached items get play, transport and delete entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem song = playlist.getItem(position);
        if (song != null) {
            menu.setHeaderTitle(song.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            boolean isCurrent;

            // This branch is for remote items whose file is not in the cache. The else branch
            // covers local files and remote items already downloaded.
            if (song != null && song.isRemote() && !song.isLocalFile() &&
                !cacheService.hasCachedFile(song.uri))
            {
                if (downloadAllowed) {
                    CacheItem.CacheStatus status;
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing. Download and play is also hidden while streaming. For example, a
                    // STREAMING item shows only Download, and a NONE item shows both.
                    boolean canDownload = cacheService != null
                            && (status = cacheService.getStatus(song.uri)) != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (cacheService.getStatus(song.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_GROUP_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only while the cache reports DOWNLOADING.
                if (cacheService != null && cacheService.getStatus(song.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus streamStatus;
                // Stream is hidden while the item is streaming, downloading, downloaded or
                // playing.
                boolean canStream = cacheService != null
                        && (streamStatus = cacheService.getStatus(song.uri)) != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(CONTEXT_GROUP_STREAM, position, 0,
                            R.string.audio_context_menu_stream);
                }

                // The row counts as current only when the service holds this playlist and the
                // playlist's cursor is on this row.
                isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);

                if (isCurrent && audioService.isPlaying()) {
                    menu.add(CONTEXT_GROUP_PAUSE, position, 0,
                            R.string.audio_context_menu_pause);
                }
                // Stop appears when the current row is playing or paused, and Rewind appears when
                // the service reports a position past 0. A row that is not current offers Rewind
                // only if the cache stored progress for it.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    // Display the stop option when we are playing or paused.
                    menu.add(CONTEXT_GROUP_STOP, position, 0,
                            R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (cacheService.getProgress(song.uri) > 0) {
                    menu.add(CONTEXT_GROUP_REWIND, position, 0,
                            R.string.audio_context_menu_rewind);
                }
            }
            else {
                isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);

                // This branch uses the playlist's stored state, which syncServicePlaylist copies
                // from the service, rather than asking the service directly.
                AudioService.PlaybackState playerState = playlist.state;
                // Play is offered unless this row is current and Playing. Pause is offered when it
                // is Playing or Preparing, and Stop unless it is Stopped.
                if (!isCurrent || playerState != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_GROUP_PLAY, position, 0,
                            R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (playerState == AudioService.PlaybackState.Playing ||
                        playerState == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(CONTEXT_GROUP_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_GROUP_STOP, position, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (cacheService.getProgress(song.uri) > 0) {
                    menu.add(CONTEXT_GROUP_REWIND, position, 0,
                            R.string.audio_context_menu_rewind);
                }

                // Delete appears only when the cache service holds a file for the item.
                if (song != null && cacheService.hasCachedFile(song.uri)) {
                    menu.add(CONTEXT_GROUP_DELETE, position, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1603634466_4dce25ce14_activity_title);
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

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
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
     * On return from the write settings screen, if the app may now write, the pending request goes
     * on to the storage permission step. If permission is still missing, the request is dropped.
     * Every result still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending fields must be set; an earlier reset to -1 leaves nothing to
                // resume.
                if (pendingPermissionType != -1 && pendingItemId != -1) {
                    requestStorageAndSetSound(pendingPermissionType, pendingItemId);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingItemId = -1;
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
     * Handles the transport controls. Play, pause and stop go to the service, and play also pushes
     * this playlist first. Prev and next use the service when it holds this playlist and otherwise
     * only move the local cursor. The shuffle and repeat indicators cycle their modes with a
     * toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // With no playlist, index 0 is sent. Otherwise the list's current index is sent,
                // which may be -1 when no track is selected.
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is on another playlist, prev only moves the local cursor and
            // redraws the rows, leaving the other playback untouched.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else {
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
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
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
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as on
            // and switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the current
            // mode is taken as OFF, so the first tap turns on single-track repeat.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Decodes the row from the item id and the action from the group id. Ringtone-type actions go
     * through the write settings and storage permission steps. Download actions call the cache
     * service, or send it an intent when it is not bound. Transport actions act only on the
     * current row. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An id of -1 marks an item this screen did not add, so the base class handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Remembers the item and shows the progress dialog. onPrepareDialog then starts the fetch
        // that fits the item's type.
        if (groupId == CONTEXT_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem song = playlist.getItem(position);
                if (song != null) {
                    pendingTrack = song;
                    showDialog(DIALOG_TRACK_PROGRESS);
                }
            }
            return true;
        }

        Intent intent = null;
        boolean logEvent = false;

        switch (groupId) {
        case CONTEXT_GROUP_RINGTONE:
            if (ringtoneAllowed) {
                // The write settings check comes before the storage permission, so both may be
                // requested in turn: write settings first, then storage from onActivityResult.
                if (canWriteSettings()) {
                    requestStorageAndSetSound(CONTEXT_GROUP_RINGTONE, position);
                }
                else {
                    requestWriteSettingsThenSave(CONTEXT_GROUP_RINGTONE, position);
                }
            }
            break;
        case CONTEXT_GROUP_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStorageAndSetSound(CONTEXT_GROUP_NOTIFICATION, position);
                }
                else {
                    requestWriteSettingsThenSave(CONTEXT_GROUP_NOTIFICATION, position);
                }
            }
            break;
        case CONTEXT_GROUP_ALARM:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStorageAndSetSound(CONTEXT_GROUP_ALARM, position);
                }
                else {
                    requestWriteSettingsThenSave(CONTEXT_GROUP_ALARM, position);
                }
            }
            break;
        case CONTEXT_GROUP_SHARE:
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem song = playlist.getItem(position);
                    if (song != null) {
                        String ringTitle = describeTrack(song);
                        // describeTrack always wraps its text in the listening_to string, so the
                        // app-name fallback applies only if that string itself resolves to empty.
                        String shareTitle = ringTitle.length() == 0 ?
                                getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId)) :
                                ringTitle;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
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
        case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem song = playlist.getItem(position);
                if (song != null && song.isRemote() && !song.type.isLiveStream()) {
                    // A new request code keeps this pending intent from matching one created for
                    // another track.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = buildPlayPendingIntent(
                            this, playlist, position, song.title, requestCode);
                    if (playIntent != null) {
                        // With a bound cache service the download is started directly with auto
                        // play. Otherwise a DOWNLOAD intent carries the uri, the auto play flag
                        // and the pending play intent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.download(song.uri, false, true, playIntent);
                        }
                        else {
                            intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", song.uri);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        logEvent = true;
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case CONTEXT_GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem song = playlist.getItem(position);
                if (song != null && song.isRemote() && !song.type.isLiveStream()) {
                    // Same routing as download and play, but without auto play, so the file is
                    // only cached.
                    if (cacheService == null) {
                        intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", song.uri);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    else {
                        cacheService.download(song.uri, false);
                    }
                }
            }
            break;
        // Cancelling needs a bound cache service; there is no intent path for it here.
        case CONTEXT_GROUP_CANCEL_DOWNLOAD:
            if (playlist != null && cacheService != null) {
                AudioItem song = playlist.getItem(position);
                if (song != null) {
                    cacheService.cancelDownload(song.uri);
                }
            }
            break;
        // Stream and Play both go through playTrackAt. The service decides whether the item is
        // played from the cache or streamed.
        case CONTEXT_GROUP_STREAM:
        case CONTEXT_GROUP_PLAY:
            playTrackAt(position);
            logEvent = true;
            break;
        // Pause and stop act only when the row is the service's current track. A stale menu opened
        // for another row does nothing.
        case CONTEXT_GROUP_PAUSE:
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 2;
                audioService.setActive(true);
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
            break;
        case CONTEXT_GROUP_STOP:
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 2;
                audioService.setActive(true);
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            break;
        case CONTEXT_GROUP_REWIND:
            if (audioService != null && playlist != null) {
                boolean rewound = false;
                // For the current track, the service seeks to 0 and the stored cache progress is
                // reset. For any other track, only the cache progress is reset. For example, a
                // paused episode at 12:00 restarts at 0:00 on its next play.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                    }
                    rewound = true;
                }
                else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(position), 0);
                    rewound = true;
                }

                // The rows are redrawn only when something was reset; without a cache service a
                // row that is not current is left as it was.
                if (rewound) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletion goes to the bound cache service or, without it, as a DELETE intent. The DELETED
        // broadcast then tells the user if the file belonged to this list.
        case CONTEXT_GROUP_DELETE:
            if (playlist != null) {
                AudioItem song = playlist.getItem(position);
                if (song != null) {
                    if (cacheService == null) {
                        intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", song.uri);
                        startService(intent);
                    }
                    else {
                        cacheService.deleteCachedFile(song.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Sets up the list, restores the track info and menu state from the bundle, and reads the auto
     * play extras. It then obtains the playlist: through a manager LOAD when the tracks must be
     * expanded, by building it from resources otherwise, or, while the manager is already loading,
     * only by noting the expand state and the spinner.
     */
    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603634466_4dce25ce14_activity_title);

        // The layout must already be set by the base class at this point, since the recycler is
        // looked up right after super.onCreate.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; the -1 default means the field was never set.
        if (defaultTitleId == -1) {
            defaultTitleId = AppUtils.getCategoryId(this);
        }

        boolean gettingTrackInfo;
        // A restored bundle brings back the dialog state. A parcelled pendingTrack also marks a
        // fetch in progress, which later shortens the playlist load's max age to 0.
        if (b != null) {
            gettingTrackInfo = b.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = b.getString("LastBad7Html");

            pendingTrack = (AudioItem) b.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }

            trackTitle = b.getString(TRACKINFO_TITLE);
            trackAlbum = b.getString(TRACKINFO_ALBUM);
            trackArtist = b.getString(TRACKINFO_ARTIST);
            trackYear = b.getString(TRACKINFO_YEAR);
            trackShoutcast = b.getString(TRACKINFO_SHOUTCAST);
            trackDescription = b.getString(TRACKINFO_DESCRIPTION);
            trackInfoScrollY = b.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = b.getString(STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressActive = b.getBoolean(START_PROGRESS_ON_READY);
            needRefreshAction = b.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = b.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            gettingTrackInfo = false;
        }

        // The launch intent supplies an explicit auto play track and whether the launch came from
        // a notification; the latter blocks autoPlayOnStart.
        Intent i = getIntent();
        boolean fromNotification;
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }

        // Start playing on a fresh launch that did not come from a notification.
        autoPlayOnStart = (b == null && !fromNotification);

        // While the manager is already loading, a second LOAD is not sent; its broadcast will
        // deliver the list to playlistReceiver.
        if (!Podcast_1603634466_4dce25ce14_PlaylistManager.isLoading(this)) {
            // Decided from the track types and files resource arrays, so the choice between
            // manager load and direct build depends only on the bundled data.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1603634466_4dce25ce14_track_types, R.array.Podcast_1603634466_4dce25ce14_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Only accept a day-old saved playlist when no track info is being shown.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;

                // The max age goes as MAX_AGE_MILLISECS; 86400000 is 24 × 60 × 60 × 1000, one day
                // in milliseconds. A PLAYLIST_NOT_LOADED reply makes the receiver fall back to
                // expandPlaylistService.
                Intent loadIntent = new Intent(
                                              "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.action.LOAD", null,
                                              this, Podcast_1603634466_4dce25ce14_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                        playlistFileName);
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The direct build uses the same arrays and fields as the expand template. Repeat
                // starts OFF and shuffle comes from getShuffleMode, which here falls back to the
                // service or SEQUENTIAL because no playlist exists yet.
                builder.folder = filenameBase;
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                                        R.array.Podcast_1603634466_4dce25ce14_track_files,
                                        R.array.Podcast_1603634466_4dce25ce14_track_titles,
                                        R.array.Podcast_1603634466_4dce25ce14_track_descriptions,
                                        R.array.Podcast_1603634466_4dce25ce14_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14_Episode";
                playlist = tracksBuilder.build();

                // Creates the adapter right away. Auto play waits for the audio service connection
                // if it is not yet bound.
                updateList();
            }
        }
        else {
            // On a fresh launch during a load, both flags are recomputed from the arrays. After
            // recreation the bundle values are kept.
            if (b == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1603634466_4dce25ce14_track_types, R.array.Podcast_1603634466_4dce25ce14_track_files);
            }
            // Restarts the spinner for an expansion already under way. updateRefreshMenu defers it
            // until the menu exists.
            if (Podcast_1603634466_4dce25ce14_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys on this screen adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog wraps trackInfoView, which onPrepareDialog
     * fills. The progress dialog's cancel handler cancels any running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The view is inflated again each time the dialog is created, so trackInfoView always
            // points at the live dialog's layout.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case DIALOG_TRACK_PROGRESS: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling cancels the task and removes the dialog so it is rebuilt next time. With
            // no task running, the dialog is dismissed but stays managed.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_TRACK_PROGRESS);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share action is pinned or removed, and the refresh item is
     * kept only when needRefreshAction is set, starting its spinner when one is pending. The base
     * class completes the menu through its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned as always shown with the share icon. When shareMenuVisible is
        // false it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The item reference is kept so updateRefreshMenu and stopRefreshAnimation can expand and
        // collapse its action view. Removing the item nulls the reference, which makes a later
        // updateRefreshMenu only set progressActive.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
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

    /**
     * Cancels a running fetch and drops references; the service bindings are already released in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar actions. Repeat and shuffle items apply silently and fall through to the
     * base class when no playlist exists. Refresh saves the scroll state before expanding. Share
     * builds its text from the service when it is active, otherwise from the local current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        // Opens the episode screen only when the service holds this playlist and it has a current
        // index. In every other case a no-current-track toast appears and the item still counts as
        // handled.
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isCurrent && currentIndex != -1) {
                    Intent intent = new Intent(this, Podcast_1603634466_4dce25ce14_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast_1603634466_4dce25ce14_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    return true;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        // The scroll position is saved first, so updateList can restore it when the expanded
        // playlist arrives.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylistService();
            getEventPrefix();
            getActivityTitleForAnalytics();
            return true;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
            break;
        case R.id.share: {
            String text = "";
            // The now-playing text counts only when non-empty and different from the no_track
            // string. The current item's uri is then appended after a space, so the text can also
            // be just the uri.
            if (audioService != null && audioService.isActive()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentSong = audioService.getCurrentItem();
                if (currentSong != null) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentSong.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // With an inactive service, the local current item is described instead, but only
                // when the list has a current index.
                text = describeTrack(playlist.getCurrentItem());
            }
            // Empty text falls back to the app name inside listening_to, so the share intent never
            // sends an empty string.
            String shareText = text.length() == 0 ?
                    getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId)) : text;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            return true;
        }
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
                return true;
            }
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
                return true;
            }
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state on every pause, so restoreScrollPosition sees a
     * fresh value when the list is next updated.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * For the info dialog, fills each section from the track fields. For the progress dialog,
     * starts the metadata fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Skipped when the dialog is being restored without showingTrackInfo, for example
            // after OK cleared it.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info, description) follows the same
                // rule. A non-empty value shows its heading, rule line and text; an empty or null
                // value sets all three to GONE so no blank block remains.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out its text.
                        // Otherwise scrollTo would be clamped against an empty scroll range.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The return only skips the rest of this method, and nothing follows the
                        // description section in this branch.
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_PROGRESS) {
            // A null pendingTrack means nothing is left to fetch, and the progress dialog is
            // removed below.
            final AudioItem song = pendingTrack;
            if (song != null) {
                // Live streams use the stream metadata task, but only for a uri isNewHtml accepts.
                // A matching or null uri shows the item with empty metadata at once.
                if (song.type.isLiveStream()) {
                    if (isNewHtml(song.uri)) {
                        pendingTrack = song;
                        StreamInfoTask streamTask = new StreamInfoTask(new InfoCallback() {
                            @Override
                            public void onMetadata(StreamMetadata result) {
                                loadTrackInfo(song, result);
                            }
                        });
                        currentTask = streamTask;
                        streamTask.execute(new String[] { song.uri });
                        return;
                    }
                    // StreamMetadata.empty() is the exact instance setTrackInfo checks by
                    // reference to mean no metadata.
                    loadTrackInfo(song, StreamMetadata.empty());
                    return;
                }

                // Files and remote items share one callback. Assets use the asset task and any
                // other item uses the URL task.
                pendingTrack = song;
                // The callback clears the task state first, then posts the dialog work to the main
                // thread. A null info falls back to the item's own title and description with the
                // other fields empty.
                InfoCallback infoListener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        currentTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_PROGRESS);
                                    if (info != null) {
                                        trackTitle = info.title;
                                        trackAlbum = info.album;
                                        trackArtist = info.artist;
                                        trackYear = info.year;
                                        trackDescription = info.comment;
                                    }
                                    else {
                                        trackTitle = song.title;
                                        trackAlbum = "";
                                        trackArtist = "";
                                        trackYear = "";
                                        trackDescription = song.description;
                                    }
                                    // Track files carry no stream statistics, so that section is
                                    // always hidden for them.
                                    trackShoutcast = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // For assets, the playlist folder is joined in front of the uri. For example, a
                // folder of "a/b" and uri "ep.mp3" open "a/b/ep.mp3", while an empty or null
                // folder uses the uri alone.
                if (song.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    currentTask = assetTask;
                    try {
                        String path = song.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the item's own data is shown through the
                        // same path as empty metadata, after the task state is cleared.
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show what we know about the item without metadata.
                                    removeDialog(DIALOG_TRACK_PROGRESS);
                                    setTrackInfo(song, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Remote items and any item that is neither a live stream nor an asset take the
                // URL task, with the uri as its only argument.
                UrlInfoTask remoteTask = new UrlInfoTask(infoListener);
                currentTask = remoteTask;
                remoteTask.execute(new String[] { song.uri });
                return;
            }

            // The removal is posted so it runs after showDialog has returned instead of inside the
            // dialog's own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * The go-to-current-track item is visible only when the service holds this playlist and it has
     * a current index, which is the same test its handler uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isCurrent && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context group that started the request. A grant sets the sound for
     * pendingItemId. A denial, or an empty result from an interrupted request, does nothing. The
     * pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
        case CONTEXT_GROUP_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case CONTEXT_GROUP_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case CONTEXT_GROUP_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * The ad hook runs on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the fetch, the dialog and the menu state for onCreate. The pending track is parcelled
     * only while a fetch is running, so a restart resumes it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise no value
        // is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACKINFO_TITLE, trackTitle);
        outState.putString(TRACKINFO_ALBUM, trackAlbum);
        outState.putString(TRACKINFO_ARTIST, trackArtist);
        outState.putString(TRACKINFO_YEAR, trackYear);
        outState.putString(TRACKINFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACKINFO_DESCRIPTION, trackDescription);
        outState.putBoolean(START_PROGRESS_ON_READY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service and starts and binds the cache service, each only when neither bound
     * nor binding. When the cache service is already bound, its files are registered again. It
     * then registers the four local receivers that onStop removes.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

            // The audio service is only bound here, with BIND_AUTO_CREATE, so it lives as long as
            // the binding unless playTrackAt starts it.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;

            Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it outlives the binding, and
            // BIND_IMPORTANT gives it the priority of this activity.
            startService(startIntent);

            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            // Repeats what cacheConnection does on first connect, since that callback does not run
            // again for an existing binding.
            cacheService.setActiveFile(cacheFileName);
            cacheService.preloadFile(playlistCacheFileName);
        }

        // The receivers go through LocalBroadcastManager, so they hear only broadcasts sent inside
        // this app's process.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                                                   "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                                                   "com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                                                   "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync,
     * releases both bindings, unregisters all four receivers and drops the cached views.
     * Everything onStart set up is undone, so the next onStart starts fresh.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast_1603634466_4dce25ce14_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter drops its cache before the service is unbound, so rows never query a service
        // that is going away.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Runs before cacheService is nulled below, so the save request receives the still-bound
        // instance.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
        // -1 means no color was found, and the previous value is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the local one,
     * is synced to the audio service and redrawn. A failed load falls back to expanding, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Whether the audio service should be given the new playlist.
            boolean primeAudioService = true;

            if ("com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||. The service is primed unless it is missing or holds a
                // different non-null playlist. For example, a service already playing another
                // podcast is left alone.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    primeAudioService = false;
                }

                // Both modes are read before the playlist field is replaced, so the new list keeps
                // the old shuffle mode and always starts with repeat OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast_1603634466_4dce25ce14_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and state into the new list before the
                    // adapter sees it.
                    syncServicePlaylist(playlist);

                    updateList();
                    // Only a loaded list is saved again here. An expanded list is saved by the
                    // manager itself because of the save-after-expanding flag.
                    savePlaylist();

                    if (primeAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAutoPlayOnLoad();
                    isDebugLogging();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                return;
            }

            // No usable saved playlist, so the tracks are expanded from resources instead.
            if ("com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylistService();
                return;
            }

            if ("com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    primeAudioService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Podcast_1603634466_4dce25ce14_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateList();

                    if (primeAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
                return;
            }

            // The first test is implied by the second, so only ERROR broadcasts reach this block.
            // PlaylistStatus.valueOf throws for a status name it does not know.
            if (!"com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus st = PlaylistStatus.valueOf(status);

                    switch (st) {
                    case ERROR_EXPANDING:
                        // Stop the refresh spinner.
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
     * Receives cache service broadcasts. Status changes redraw the rows, deletions of this list's
     * files show a toast, a load of either of this screen's cache files starts a sync, and error
     * messages are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to this screen's playlist.
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromUri) != -1) {
                    // One of our files was deleted.
                    Toast.makeText(Podcast_1603634466_4dce25ce14.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                // Only this screen's two cache files start a sync. Loads for other screens' files
                // are ignored.
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (fileName != null && (fileName.equals(cacheFileName) ||
                                         fileName.equals(playlistCacheFileName)))
                {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (!"com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                // Cancellations show nothing. Errors show their message only when it is non-empty.
                String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1603634466_4dce25ce14.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives audio service broadcasts and applies them only while the service holds this
     * playlist. State changes redraw the rows, position changes move the seek bar, and errors
     * update the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts about another screen's playlist are ignored, so its positions and errors
            // never show here.
            String action = intent.getAction();

            // React only to broadcasts about our own playlist.
            if (!isPlayingCurrentPlaylist()) {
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
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The bar's maximum is refreshed from the service on every position broadcast,
                    // so a track change resizes it. A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                isDebugLogging();
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            }
            else if (!"com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // Error text replaces the status line; a broadcast without text leaves it
                // unchanged.
                String text = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (text != null) {
                    setStatusText(text);
                }
            }
        }
    }

    /**
     * Brings the cache entries of the playlist items in line with the files on
     * storage and with what the audio service is doing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The task reads the outer activity's fields directly, so it must run only while this
         * activity is alive. onStop cancels it.
         */
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The service is copied to a local first, so onStop nulling the field mid-loop does
            // not break the remaining iterations.
            final AudioCacheService cacheService = Podcast_1603634466_4dce25ce14.this.cacheService;
            boolean refresh = false;

            // Without a playlist or a cache service, nothing is checked and the result is false.
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isAvailable();
                // While downloads are allowed, entries left QUEUED are restarted during this pass.
                boolean resumeQueued = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // With a bound audio service, this pass also fixes statuses left from earlier
                    // playback and mirrors the live state onto the current track.
                    boolean observingService = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in, so no row of
                    // this list matches as current.
                    AudioItem currentSong = observingService ?
                                           audioService.getCurrentItem() :
                                           AudioItem.empty();
                    int listSize = playlist.size();

                    // Checks cancellation on every item, so onStop can end a long pass early.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentSong = item.isSameAs(currentSong);

                            // Items with no cache entry skip straight to mirroring the service
                            // state.
                            if (cacheService.isInCache(uri)) {
                                CacheItem entry = cacheService.getCacheItem(uri);

                                // An entry marked downloaded whose file is gone, or whose storage
                                // is unavailable, is unflagged. A DOWNLOADED entry not yet flagged
                                // is flagged if its file exists, and otherwise reset to NONE. For
                                // example, a file removed by the user goes back to NONE.
                                if (entry.downloaded) {
                                    if (!(storageAvailable && cacheFileExists(cacheService, entry.fileName))) {
                                        cacheService.setFlag(uri, false);
                                        refresh = true;
                                    }
                                }
                                else if (entry.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && cacheFileExists(cacheService, entry.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    refresh = true;
                                }

                                // The status is read from the entry fetched above, before any
                                // setStatus made in this pass.
                                CacheItem.CacheStatus fileStatus = entry.status;

                                if (resumeQueued && fileStatus == CacheItem.CacheStatus.QUEUED) {
                                    // Resume queued downloads, but never for live streams.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // The download is restarted without auto play.
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                else if ((fileStatus == CacheItem.CacheStatus.PLAYING ||
                                          fileStatus == CacheItem.CacheStatus.STREAMING) &&
                                         (!observingService || !isCurrentSong))
                                {
                                    // Not what the audio service is playing.
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    // A PLAYING or STREAMING status left on a row the service is
                                    // not playing becomes STOPPED.
                                    refresh = true;
                                }
                            }

                            // Mirror the audio service state on the current track.
                            if (observingService && isCurrentSong) {
                                // The current row's status follows the service: streaming or
                                // playing while it plays, PAUSED while it pauses. Any other state,
                                // such as stopped, leaves the status as it is and does not request
                                // a redraw.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                refresh = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the file checks run; the PLAYING, STREAMING
                    // and QUEUED statuses are left as they are.
                    int listSize = playlist.size();

                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.isInCache(uri)) {
                                CacheItem entry = cacheService.getCacheItem(uri);

                                // The same file rules as above: a downloaded entry with its file
                                // present and storage available is skipped. A DOWNLOADED entry
                                // becomes flagged when the file exists, or goes to NONE when it
                                // does not.
                                if (entry.downloaded) {
                                    if (storageAvailable && cacheFileExists(cacheService, entry.fileName)) {
                                        continue;
                                    }
                                    cacheService.setFlag(uri, false);
                                }
                                else {
                                    if (entry.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cacheFileExists(cacheService, entry.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                // Any change to an entry in this branch asks for a redraw.
                                refresh = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            // Boxed to Boolean for onPostExecute. It is true when at least one entry changed.
            return refresh;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The rows are redrawn only when something changed, the task was not cancelled and the
            // list view still exists.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
