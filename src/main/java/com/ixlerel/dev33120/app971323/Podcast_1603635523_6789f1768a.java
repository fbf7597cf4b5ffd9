/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onCreate either builds the playlist from four
 * resource arrays or asks the playlist manager service to load it, and the manager's
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts later replace the playlist field and redraw
 * through refreshAdapter. onStart binds both services and registers four local broadcast
 * receivers; onStop saves the playlist, unbinds the services and unregisters the receivers. The
 * playlist, audioService and audioCacheService fields are shared by the click handlers, the
 * context menu, the receivers and CacheRefreshTask, which reconciles cache records in the
 * background. A ringtone request survives permission dialogs and the system settings screen
 * through pendingRequestCode and pendingTrackIndex.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Acts as the player-button click listener, the episode-row listener and the row context-menu
 * builder; refreshAdapter passes this activity to PlaylistAdapter for all three roles.
 */
public class Podcast_1603635523_6789f1768a extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set true just before DIALOG_TRACK_INFO is shown and false when it is closed with OK or
     * cancelled. It is saved across recreation, gates filling the dialog in onPrepareDialog, and
     * makes onCreate ask for a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Set true when the framework asks for a retained non-configuration instance and reset to
     * false in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Obtained in onCreate; the four receivers are registered through it in onStart and
     * unregistered in onStop, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Found in onCreate; its adapter is created on the first refreshAdapter call and then reused,
     * with only the playlist and cache swapped.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Dialogs
    private View trackInfoView;

    /**
     * Vertical offset of the info dialog's scroll view. It is saved and restored across
     * recreation, reset to 0 whenever new info is shown, and applied through a post after layout.
     */
    int trackInfoScrollY;
    /**
     * -1 means not yet computed; onCreate replaces it once with AppUtils.getCategoryId, and the
     * value is passed to AppUtils.getAppName to build the share fallback text.
     */
    int defaultColor = -1;
    /**
     * The trackInfo strings are filled by setTrackInfo and by the tag callback, then read by
     * onPrepareDialog; a null or empty value hides that row of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a stream uri in hasNewHtml, so a live stream whose uri equals it skips the
     * metadata fetch and shows empty metadata at once. It is volatile and is saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched for DIALOG_GETTING_TRACK_INFO. It is saved as a
     * parcelable so a recreated activity still knows about the fetch, and it is cleared when the
     * info is shown, when the fetch is cancelled, and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info AsyncTask. Its non-null value is what lets the progress dialog's cancel
     * listener act, and both onDestroy and that listener cancel it with interruption.
     */
    TrackInfoTask currentInfoTask;

    // Context menu
    static final int CTX_SET_RINGTONE = 1;
    /**
     * Context-menu group ids. Every menu.add uses one of them as the group id and the track
     * position as the item id, so onContextItemSelected switches on getGroupId and reads the
     * position from getItemId.
     */
    static final int CTX_SET_NOTIFICATION = 2;
    static final int CTX_SET_ALARM = 3;
    static final int CTX_SHARE = 4;
    /**
     * Group that opens the progress dialog and starts a track info lookup for the selected row.
     */
    static final int EP_ITEM_ID_CTX = 6;
    static final int CTX_DOWNLOAD_AND_PLAY = 11;
    static final int CTX_DOWNLOAD = 12;
    static final int CTX_CANCEL_DOWNLOAD = 13;
    static final int CTX_STREAM = 14;
    private static final int CTX_PLAY = 15;
    static final int CTX_PAUSE = 16;
    static final int CTX_STOP = 17;
    static final int CTX_REWIND = 18;
    static final int CTX_DELETE = 19;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog. The getting-info dialog is an indeterminate
     * progress dialog whose onPrepareDialog starts the fetch, and the track-info dialog is filled
     * from the trackInfo fields.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Options menu
    private MenuItem refreshMenuItem;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. onCreate sends it as
     * MAX_AGE_MILLISECS with the manager's LOAD action unless track info is being shown or
     * fetched.
     */
    private static final int ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * The list shown in the RecyclerView. onCreate builds it, the manager broadcasts replace it,
     * and onServiceConnected may replace it with the service's own instance so both share one
     * object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheStatusStore;

    /**
     * True means the refresh progress should appear once the refresh menu item exists.
     * showRefreshProgress sets it when the menu has not been created, and onCreateOptionsMenu
     * replays it.
     */
    private boolean progressActive;
    /**
     * True for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh
     * item, and it is saved with the instance state.
     */
    private boolean needRefreshAction;

    // Text shown in the track title view
    private String statusText;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Extra key that carries the row position to the episode activity.
     */
    private static final String TRACK_INDEX = "TRACK_INDEX";

    /**
     * Whether the track arrays describe a playlist the manager must expand. It decides between the
     * manager path and the direct build in onCreate, saving in onStop, and the ad notice in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It is consumed once, by
     * refreshAdapter or onServiceConnected, to start the first track.
     */
    private boolean autoPlayOnStart;
    /**
     * -1 means nothing pending. The permission callbacks and the settings-screen result do not
     * carry the track, so the request type (1 to 3) and the position are kept here until they are
     * handled or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * refreshAdapter or onServiceConnected runs with both a playlist and a service plays it, then
     * resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * The view references are looked up lazily and set to null in onStop, and the title view also
     * in playTrack, so the next use finds the current view again.
     */
    private TextView trackTitleView;  // now playing
    private TextView currentTimeView;  // now playing
    private SeekBar seekBar;

    /**
     * Taken from the binder in onServiceConnected. It is null until the first connection and is
     * set to null in onDestroy.
     */
    private AudioService audioService;
    /**
     * cacheBound is true while connected. cacheBinding is set before bindService so a second
     * onStart does not bind again before the connection arrives, and both are cleared in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * The receiver fields are null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Cache refresh task
    private CacheRefreshTask cacheRefreshTask;

    /**
     * One toast is reused for the shuffle and repeat messages, so a quick series of taps replaces
     * the text instead of queueing separate toasts.
     */
    private Toast toast = null;

    private int pendingSeekPosition = -536870913;
    private int lastSeekPosition = -536870913;

    /**
     * audioBinding is set before bindService and audioBound on connection; onStart binds only when
     * both are false, and onStop clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /**
     * Set from onToolbarSwatchReady whenever the reported color is not -1.
     */
    private int toolbarColor;

    // Support for set as ringtone / notification / alarm
    private boolean canSetRingtone = false;
    /**
     * These flags start false, and the matching context-menu actions only act while the flag is
     * true.
     */
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Request code for the system write-settings screen, kept apart from the codes 1 to 3 used for
     * storage permission requests so onActivityResult can tell the cases apart.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    // Whether to allow downloading tracks
    private static boolean downloadAllowed = true;

    /**
     * shareEnabled gates both adding and handling the share context action; shareOptionVisible
     * decides whether the options menu keeps the share item and forces it onto the toolbar.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;

    // Toggled by the blink timer
    private boolean blinkVisible = false;

    // Handler for posting work to the UI thread
    private final Handler handler = new Handler();

    /**
     * Static, so it is shared by every instance; isParentReachable asks it about this activity
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Alternately shows and hides the current time view
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run applies the current flag and then flips it. Because blinkVisible starts
            // false, the first run hides the time view, the second shows it, and so on. Nothing
            // happens while the view has not been looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time while a track is playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Needs both the service and the seek bar. A position of -1 from the service is shown
            // as "0:00".
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Reposts itself every 1000 ms only while the service is playing, so the loop ends
                // by itself once playback pauses or stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. PendingIntent matching
     * ignores extras, so the caller's distinct request code keeps an earlier intent for another
     * track from being returned in place of this one.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int position, String trackTitle, int requestCode) {
        PendingIntent altIntent;
        Intent intent;

        intent = buildPlayIntent(context, playlist, position, trackTitle);
        altIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return altIntent;
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix and a title when it is
     * non-empty. A nested PendingIntent that loads the playlist json is attached as well.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String trackTitle) {
        Intent intent;
        Intent playlistLoaderIntent;
        PendingIntent playlistLoader;

        intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", position);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1603635523_6789f1768a_PlaylistManager.getActionPrefix());
        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", trackTitle);
        }
        // Add playlist load intent for activity that starts up after notification is pressed
        String fileName = "Podcast_1603635523_6789f1768a_playlist.json";
        playlistLoaderIntent = Podcast_1603635523_6789f1768a_PlaylistManager.createLoadIntent(context, fileName);
        // Each loader PendingIntent gets a fresh request code from RequestCodes.next(), so loaders
        // built for different play intents are not merged.
        playlistLoader = PendingIntent.getService(context, RequestCodes.next(), playlistLoaderIntent, 0);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", playlistLoader);
        return intent;
    }

    /**
     * Create the "listening to" string for the given audio item.
     *
     * @param item Selected item
     * @return The description of the given item
     */
    private String buildTrackDescription(AudioItem item) {
        // A null item, or one with neither title nor uri, leaves the description empty, and the
        // empty value is still passed to the listening_to format.
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artistName = item.artist;
                String albumName = item.album;
                String publishDate = item.date;
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasPublishDate = (publishDate != null) && (publishDate.length() > 0);
                // Details are joined with ", " in the order artist, album, date, each only when
                // non-empty. For title "Ep 5" with artist "Host", no album and a date, the result
                // is "Ep 5 (Host, <date>)"; with only a date it is "Ep 5 (<date>)".
                if (hasArtist || hasAlbum || hasPublishDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artistName;
                        if (hasAlbum) {
                            title += ", " + albumName;
                        }
                        if (hasPublishDate) {
                            // The parsed date is formatted as a date only, with abbreviated names.
                            Date date = DateParser.parse(publishDate);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else {
                        if (hasAlbum) {
                            title += albumName;
                            if (hasPublishDate) {
                                Date date = DateParser.parse(publishDate);
                                title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }
                        } else {
                            if (hasPublishDate) {
                                Date date = DateParser.parse(publishDate);
                                title += DateUtils.formatDateTime(this, date.getTime(),
                                        (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }
                        }
                    }
                    title += ")";
                }
                // The uri always follows the title with one space between them, e.g. "Ep 5 (Host)
                // <uri>".
                description = ((title.length() > 0) ? title + " " : title) + item.uri;
            } else {
                // Without a title, the description is the uri alone when it is non-empty;
                // otherwise it stays empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Sets a track as ringtone, notification or alarm once WRITE_EXTERNAL_STORAGE is held. Request
     * codes 1, 2 and 3 map to the ringtone types 1, 2 and 4 passed to setAsRingtone. The pair is
     * stored first so the rationale dialog or onRequestPermissionsResult can finish the job later.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int rc;

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        rc = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains it first. OK requests the permission with
            // the stored code; Cancel, any other button, or dismissing the dialog clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1603635523_6789f1768a.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The grant result arrives in onRequestPermissionsResult, which reads the track
                // from pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the ringtone is set at once and the pending pair is
            // cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, 1);
                    break;
                case 2:
                    setAsRingtone(position, 2);
                    break;
                case 3:
                    // Request code 3 becomes type 4, matching the alarm case in
                    // getRingtoneTypeName.
                    setAsRingtone(position, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Show the track info dialog for the given audio item.
     *
     * @param item The item to show
     * @param metadata Stream metadata, or null if there is none
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing the task and the pending item marks the fetch finished, so onSaveInstanceState
        // no longer stores the item and the progress dialog's cancel listener has nothing to
        // cancel.
        currentInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Called from the info-task callbacks; the posted block runs the dialog work on the
            // thread that created the activity, where the handler was made.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog, so the next showDialog call
                    // builds it again in onCreateDialog with a fresh cancel listener.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set up the strings shown in the track info dialog.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // Metadata counts only when it is non-null and not the shared empty instance (an identity
        // comparison). The Shoutcast block then lists online or offline status, current and unique
        // listeners, peak listeners, max listeners and bitrate, one per line.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // A non-empty song title is appended after a blank line below the item title.
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here. onPrepareDialog therefore keeps those
        // rows hidden unless a file's tags fill them afterwards.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes straight from the item, so the dialog shows it even when no tags
        // or metadata were found.
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener that switches on the button id. Back or a tap
        // outside goes to the cancel listener, so callers clear their pending state in both
        // places.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String fileName) {
        // True only when the service is bound, the name is non-empty and the path the service
        // resolves for it exists. CacheRefreshTask calls this on its background thread.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    boolean hasNewHtml(String uri) {
        // False for a null uri or one equal to lastBadHtml. onPrepareDialog uses it to decide
        // whether to fetch live-stream metadata.
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * Opens the system screen that lets this package modify system settings. Its result comes back
     * to onActivityResult with code 50, which continues to requestRingtonePermission with the
     * stored pair if the right is now granted.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intentGrant = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intentGrant.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                        startActivityForResult(intentGrant, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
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
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Merge the given playlist with the audio service's playlist and hand it to the service.
     */
    private void inlineSetPlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no playlist, the new one is handed over as it is.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not equal to the one held here, the new list is
                // accepted only if isSamePlaylist reports it as the service's list; otherwise the
                // method returns without handing it over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carries the playing position across. The service list's current index is
                    // kept if its item matches the service's current item; otherwise the current
                    // item is looked up in the new list, first as an item and then by uri, giving
                    // -1 when it is missing. For example, an item at index 3 that moved to index 5
                    // after expansion is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end of the new list leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so rows built from this list reflect what the
                // service is doing.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every service call from this activity uses player type 2.
            audioService.playerType = 2;
        }
    }

    /**
     * Set title shown when a track is playing.
     *
     * @param title The title to display
     */
    private void setTrackTitle(String title) {
        // statusText is saved with the instance state and reapplied in onCreate after recreation.
        statusText = title;
        // Looked up lazily because onStop and playTrack drop the reference.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Start playing a track.
     *
     * @param position The track index
     */
    private void playTrack(int position) {
        Intent intent;
        PlaylistAdapter adapter;

        // The current index is set before the service receives this playlist object, so the
        // service and the list agree on the track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        // The item comes from the adapter; without an adapter, item or bound service nothing is
        // sent to the service.
        if ((item == null) || (audioService == null)) {
            return;
        }
        // The service gets this playlist, player type 2 and the active flag before the PLAY intent
        // is started.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", position);
        // The cache service stores a resume position per uri. A value of 0 or more is sent as
        // SEEK_TO, e.g. 90000 resumes at 1:30; a negative value sends no seek.
        if (audioCacheService != null) {
            int resumeMS = audioCacheService.getProgress(item.uri);
            if (resumeMS >= 0) {
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", resumeMS);
            }
        }
        // Starting the service keeps it running independently of the binding; it is bound as well
        // only when no binding exists yet.
        startService(intent);  // starts audio service
        // Dropped so the next setTrackTitle looks the view up again.
        trackTitleView = null;
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * type is 1 for ringtone, 2 for notification and 4 for alarm. The checks run in order:
     * external storage mounted, playlist present, valid index with an item, not a live stream, and
     * telephony only for a ringtone. Each failure shows a toast and stops.
     */
    private void setAsRingtone(int position, int type) {
        AudioItem item;
        Intent intent;

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && (type == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService gets the item, the playlist folder and the type; its result
                // is broadcast back to SetRingtoneReceiver.
                intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps 1, 2 and 4 to their string resources. Any other value throws IllegalArgumentException,
     * so callers must pass the mapped type, not request code 3.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private static String getAnalyticsEvent() {
        // Always returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Start the playlist manager service to expand the playlist and save it.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1603635523_6789f1768a_PlaylistManager.class);
        // Uses the same id, MANUAL source, current shuffle mode and repeat OFF as the direct build
        // in onCreate. The result is stored in the manager's static current playlist before the
        // EXPAND intent is sent, and PlaylistManagerReceiver reads the expanded list back from the
        // same place.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1603635523_6789f1768a/podcast_playlist_6";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a_Episode";
        Podcast_1603635523_6789f1768a_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1603635523_6789f1768a_track_files);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1603635523_6789f1768a_track_titles);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1603635523_6789f1768a_track_descriptions);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1603635523_6789f1768a_track_types);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1603635523_6789f1768a_playlist.json");
        // The manager is asked to save the expanded list itself, so the PLAYLIST_EXPANDED branch
        // of the receiver does not call savePlaylist.
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress is hidden again on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in
        // onStop.
        showRefreshProgress();
    }

    /**
     * Create or update the playlist adapter, then start any pending auto play.
     */
    private void refreshAdapter() {
        PlaylistAdapter adapter;
        boolean autoPlayCurrent;

        // Before onCreate has found the list view there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this podcast's row layout; later calls swap in
        // the playlist, and the cache only when the cache service is bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1603635523_6789f1768a));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        // The scroll position stored by saveScrollPosition is reapplied on every refresh, so a
        // manual refresh returns to the same row.
        restoreScrollPosition();
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        // An explicit track takes precedence over starting at the top. Playback starts only when
        // the service is stopped, or paused on a different playlist; a paused session of this same
        // list is left alone. Both flags are reset either way, so auto play happens at most once.
        if (autoPlayTrack >= 0) {
            autoPlayCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && (!autoPlayCurrent))) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
            autoPlayCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && (!autoPlayCurrent))) {
                playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Priority order: this playlist's mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Set the repeat mode, store it in shared preferences and show the given message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is applied to the service and to the playlist, then saved as REPEAT_MODE in the
        // shared preferences file named after the sound board activity, with a synchronous commit.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message updates the mode silently, as the options-menu choices do.
        if ((message != null) && (message.length() > 0)) {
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
     * Set the shuffle mode on the service and the playlist and show the given message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Unlike the repeat mode, the shuffle mode is not saved to preferences.
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Set the list's scroll position to the value found in shared preferences.
     */
    private void restoreScrollPosition() {
        // Activity preferences are private to this activity; with nothing saved the list scrolls
        // to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save the active player status and scroll position to shared preferences.
     */
    private void saveScrollPosition() {
        int firstPos;

        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, and that case is stored as 0.
            firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1) {
                firstPos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    // The playlist's state name and current index are stored with the scroll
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

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds the same playlist, whatever its playback state.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) apps can write settings without asking, so the check returns
        // true there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    private boolean hasTelephony() {
        boolean hasTelephony;
        int phoneType;
        // Assumed true when there is no TelephonyManager; PHONE_TYPE_NONE marks a device without a
        // voice radio.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        hasTelephony = true;
        if (tm != null) {
            phoneType = tm.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Show the refresh item progress animation.
     */
    private void showRefreshProgress() {
        // Expanding the refresh action view shows the progress. If the menu is not created yet,
        // progressActive records the request and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Remove the refresh item progress animation.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared in every case, so a hide also cancels a replay that is still
        // pending.
        progressActive = false;
    }

    /**
     * Save the current playlist through the playlist manager service.
     */
    private void savePlaylist() {
        // The playlist is placed in the manager's static slot before the SAVE intent is sent;
        // onStop and the PLAYLIST_LOADED branch of the receiver call this.
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.action.SAVE", null, this, Podcast_1603635523_6789f1768a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1603635523_6789f1768a_playlist.json");
        Podcast_1603635523_6789f1768a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ==============
    // EVENT HANDLERS
    // ==============

    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions, such as an unbound row's -1, are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1603635523_6789f1768a_Episode.class);
        // CLEAR_TOP closes any activities above an existing episode activity in the task instead
        // of stacking another one. The playlist goes through the manager's static slot because the
        // intent carries only the index.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(TRACK_INDEX, position);
        Podcast_1603635523_6789f1768a_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode activity is opened only after AdManager.runAfterAd has run.
        AdManager.runAfterAd(this, new IntentRunnable(this, intent));
    }

    /**
     * Handle the player control buttons.
     *
     * @param v The view that was clicked
     */
    @Override
    public void onClick(View v) {
        int id;

        if (v == null) {
            return;
        }
        id = v.getId();
        // Play hands this playlist to the service and starts the current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                startService(intent);
                String analyticsEvent = getAnalyticsEvent();
                analyticsEvent = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track; otherwise only
            // the local cursor moves and the rows redraw, and nothing starts playing.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        } else if (id == R.id.next) {
            // Same split as previous: the service advances when it plays this list; otherwise the
            // local cursor moves with the MANUAL reason.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
            // the two.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode counts
            // as OFF, so a tap selects ONE_TRACK.
            switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write right is read back through canWriteSettings instead of from resultCode. When
        // granted, the storage permission step follows with the stored pair; otherwise the pair is
        // cleared.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        // Loads the content ad once a delayed ad load is signalled, the same call onCreate makes.
        AdManager.loadContentAd();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603635523_6789f1768a_activity_title);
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
        // Class names come from the shared activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        CacheItem.CacheStatus status;

        // Builds the actions for one row, with the action as group id and the position as item id.
        // Remote items not yet cached get download and stream actions chosen by cache status;
        // local or cached items get play, pause, stop and rewind chosen by playback state, plus
        // delete when a cached file exists. Without the cache service only the header and share
        // appear.
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean itemIsCurrent;
                // Remote, not a local file and no cached copy: the download and stream branch.
                if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!audioCacheService.hasCachedFile(item.uri))) {
                    if (downloadAllowed) {
                        status = audioCacheService.getStatus(item.uri);
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while streaming.
                        if ((status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING)) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CTX_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CTX_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during DOWNLOADING.
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(CTX_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    status = audioCacheService.getStatus(item.uri);
                    // Stream is hidden while the item is streaming, downloading, downloaded or
                    // playing.
                    if ((status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING)
                            && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING)) {
                        menu.add(CTX_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is current only when the service holds this playlist and the row is
                    // its current index.
                    itemIsCurrent = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
                    if (itemIsCurrent && audioService.isPlaying()) {
                        menu.add(CTX_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current row when it is playing or paused, and rewind
                    // when the service position is past 0. A non-current row gets rewind when its
                    // saved progress is above 0.
                    if (itemIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CTX_STOP, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(CTX_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CTX_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // This branch reads playlist.state, which inlineSetPlaylist copies from the
                    // service, rather than asking the service. Play appears unless this row is the
                    // one playing, and pause also appears while the current row is Preparing.
                    itemIsCurrent = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
                    AudioService.PlaybackState state = playlist.state;
                    if ((!itemIsCurrent) || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(CTX_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (itemIsCurrent) {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(CTX_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CTX_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(CTX_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CTX_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when a cached file exists for the uri.
                    if ((item != null) && (audioCacheService.hasCachedFile(item.uri))) {
                        menu.add(CTX_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row when sharing is enabled.
            if (shareEnabled) {
                menu.add(CTX_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        AudioItem audioItem;
        boolean itemIsCurrent;

        // The item id is the track position; -1 falls through to the superclass.
        if (id != -1) {
            switch (item.getGroupId()) {
                // Remembers the item and shows the progress dialog; onPrepareDialog then starts
                // the lookup for pendingItem.
                case EP_ITEM_ID_CTX:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CTX_SET_RINGTONE:
                    // Two steps: the right to write settings is checked first, and the storage
                    // permission through requestRingtonePermission follows; the request codes 1 to
                    // 3 travel through both.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestSettingsPermission(1, id);
                        }
                    }
                    break;
                case CTX_SET_NOTIFICATION:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestSettingsPermission(2, id);
                        }
                    }
                    break;
                case CTX_SET_ALARM:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestSettingsPermission(3, id);
                        }
                    }
                    break;
                case CTX_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // The share text uses the listening_to description and falls back
                                // to the app name when it is empty.
                                String status = buildTrackDescription(audioItem);
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, status);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // CTX_PLAY and CTX_STREAM both go through playTrack.
                case CTX_PLAY:
                    playTrack(id);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Download without autoplay, skipping live streams. When the cache service is not
                // bound, the request is sent as a DOWNLOAD intent with the uri so the service
                // handles it once started.
                case CTX_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if ((audioItem != null) && (audioItem.isRemote())) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            }
                        }
                    }
                    break;
                case CTX_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if ((audioItem != null) && (audioItem.isRemote())) {
                            if (!audioItem.type.isLiveStream()) {
                                // The play PendingIntent uses a fresh request code and is handed
                                // to the cache service with the autoplay flag, either directly or
                                // as extras on a DOWNLOAD intent.
                                int requestCode = RequestCodes.next();
                                PendingIntent playIntent = getPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);
                                if (playIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, playIntent);
                                    } else {
                                        Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case CTX_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CTX_STREAM:
                    playTrack(id);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the service's current track, so a menu
                // left open after the track changed does nothing.
                case CTX_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        itemIsCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (itemIsCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case CTX_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        itemIsCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (itemIsCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the current track the service seeks to 0 and the stored progress is cleared.
                // For any other row only the stored progress is cleared, and only when the cache
                // service is bound. The rows redraw when something changed.
                case CTX_REWIND:
                    if ((audioService != null) && (playlist != null)) {
                        boolean rewound = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (rewound) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // The cached copy is deleted directly, or through a DELETE intent when the cache
                // service is not bound.
                case CTX_DELETE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteThread = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteThread.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                                startService(deleteThread);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group returns true; unknown groups already returned the superclass
            // result.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first; the findViewById calls below rely on the layout it sets up
        // through setContentView.
        super.onCreate(savedInstanceState);

        // Local broadcast manager for the service broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1603635523_6789f1768a_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Computed only while still -1.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getCategoryId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the dialog, status and refresh state. gettingTrackInfo is true when a lookup
        // was pending at save time.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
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
            // Restored so the refresh item and its progress come back with the new menu.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A restored instance or a launch from a notification must not restart playback.
        autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));

        // When the manager is not already loading, an expandable playlist is loaded from its json
        // file through the manager with a max age of ONE_DAY, or 0 while track info is shown or
        // being fetched. A fixed playlist is built at once from the four resource arrays and
        // shown.
        if (!Podcast_1603635523_6789f1768a_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603635523_6789f1768a_track_types, R.array.Podcast_1603635523_6789f1768a_track_files);
            if (playlistExpandable) {
                Intent mgrIntent;
                needRefreshAction = true;
                long maxAgeMillis = 0;
                if ((!showingTrackInfo) && (!gettingTrackInfo)) {
                    maxAgeMillis = ONE_DAY;
                }
                mgrIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.action.LOAD", null, this, Podcast_1603635523_6789f1768a_PlaylistManager.class);
                mgrIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1603635523_6789f1768a_playlist.json");
                mgrIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(mgrIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1603635523_6789f1768a/podcast_playlist_6";
                builder = builder.fromResources(this, R.array.Podcast_1603635523_6789f1768a_track_files, R.array.Podcast_1603635523_6789f1768a_track_titles, R.array.Podcast_1603635523_6789f1768a_track_descriptions, R.array.Podcast_1603635523_6789f1768a_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a_Episode";
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // A load is already running: expandability is recomputed only on a fresh start, since
            // saved state already holds it, and the progress is shown if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603635523_6789f1768a_track_types, R.array.Podcast_1603635523_6789f1768a_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1603635523_6789f1768a_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Records the current display rotation.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            // Each creation inflates a new view, so trackInfoView always points at the latest
            // dialog's content. OK and cancel both clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // The cancel listener acts only while a task is running: it cancels the task, drops
            // the pending item and removes the dialog so the next request builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When visible, the share item is forced onto the toolbar with its icon.
        if (shareOptionVisible) {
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
        // The refresh item is kept only when needRefreshAction is true, and a progress request
        // made before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDestroy() {
        // The running info task is cancelled, and the service reference and pending item are
        // dropped, so late callbacks see no service.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Intent intent;
        String title;

        switch (id) {
            case R.id.refresh:          // re-load the playlist
                // The scroll position is saved first so refreshAdapter returns to the same row
                // after the expansion.
                saveScrollPosition();
                requestPlaylistExpand();
                String analyticsEvent = getAnalyticsEvent();
                analyticsEvent = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The repeat and shuffle choices need a playlist; without one they stay unhandled and
            // go to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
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
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = true;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            // Opens the episode activity only when the service plays this playlist and a current
            // index exists, otherwise shows a toast; onPrepareOptionsMenu shows the item under the
            // same conditions.
            case R.id.goto_current_track:
                boolean opened = false;
                if ((playlist != null) && (audioService != null)) {
                    boolean currentPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (currentPlaylistIsPlaying && (position != -1)) {
                        intent = new Intent(this, Podcast_1603635523_6789f1768a_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(TRACK_INDEX, position);
                        Podcast_1603635523_6789f1768a_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        opened = true;
                    }
                }
                if (!opened) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text, unless it is the no_track placeholder,
                // followed by the current item's uri. When the service is inactive, the playlist's
                // current item is described; with neither, the app name fills the text.
                String status = "";
                if ((audioService != null) && (audioService.isActive())) {
                    title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    status = buildTrackDescription(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppUtils.getAppName(Podcast_1603635523_6789f1768a.this, defaultColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is also saved on every pause, so it survives the process being
        // stopped.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Starts the lookup for pendingItem each time the progress dialog is prepared. Live
            // streams fetch stream metadata unless their uri equals lastBadHtml, in which case
            // empty metadata is shown at once; other items read tags from the asset file or from
            // the uri. Each path ends in showTrackInfo or the posted block, which replace the
            // progress dialog with the track info dialog.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live stream
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            InfoCallback acceptor = new InfoCallback() {
                                @Override
                                public void onMetadata(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(acceptor);
                            currentInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Not a stream
                        pendingItem = item;
                        InfoCallback acceptor = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo meta) {
                                // The dialog shows the item's own details, with artist, album
                                // and year from the file's tags when they could be read.
                                pendingItem = item;
                                // The posted block fills the fields through setTrackInfo, then
                                // overwrites artist, album and year with the tags when they exist,
                                // and shows the dialog on the handler's thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            setTrackInfo(item, null);
                                            if (meta != null) {
                                                trackInfoArtist = meta.artist;
                                                trackInfoAlbum = meta.album;
                                                trackInfoYear = meta.year;
                                            }
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // The asset path is prefixed with the playlist folder when it is
                        // non-empty: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
                        if (item.isAsset()) {
                            // local asset
                            AssetInfoTask audioTask = new AssetInfoTask(acceptor);
                            currentInfoTask = audioTask;
                            try {
                                String trackFile = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    trackFile = folder + "/" + trackFile;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed; the catch then shows the dialog without any tags.
                                AssetFileDescriptor descriptor = getAssets().openFd(trackFile);
                                audioTask.execute(descriptor);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                currentInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read from its uri.
                            UrlInfoTask audioTask = new UrlInfoTask(acceptor);
                            currentInfoTask = audioTask;
                            audioTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item the progress dialog is only closed, through a post
                    // because this runs while that dialog is being shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Each of the artist, album, year, Shoutcast and description rows shows its
                // heading, divider and text only when its value is non-empty; otherwise all three
                // are GONE. The title falls back to track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Set up dialog
                    TextView txtHeading, txtContent;
                    View heading, contentDivider;

                    // title
                    txtHeading = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txtHeading != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            txtHeading.setText(trackInfoTitle);
                        } else {
                            txtHeading.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    contentDivider = trackInfoView.findViewById(R.id.artist_line);
                    txtContent = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (contentDivider != null) {
                            contentDivider.setVisibility(View.VISIBLE);
                        }
                        if (txtContent != null) {
                            txtContent.setText(trackInfoArtist);
                            txtContent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (contentDivider != null) {
                            contentDivider.setVisibility(View.GONE);
                        }
                        if (txtContent != null) {
                            txtContent.setVisibility(View.GONE);
                        }
                    }

                    // album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    contentDivider = trackInfoView.findViewById(R.id.album_line);
                    txtContent = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (contentDivider != null) {
                            contentDivider.setVisibility(View.VISIBLE);
                        }
                        if (txtContent != null) {
                            txtContent.setText(trackInfoAlbum);
                            txtContent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (contentDivider != null) {
                            contentDivider.setVisibility(View.GONE);
                        }
                        if (txtContent != null) {
                            txtContent.setVisibility(View.GONE);
                        }
                    }

                    // year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    contentDivider = trackInfoView.findViewById(R.id.year_line);
                    txtContent = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (contentDivider != null) {
                            contentDivider.setVisibility(View.VISIBLE);
                        }
                        if (txtContent != null) {
                            txtContent.setText(trackInfoYear);
                            txtContent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (contentDivider != null) {
                            contentDivider.setVisibility(View.GONE);
                        }
                        if (txtContent != null) {
                            txtContent.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast status
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    contentDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    txtContent = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (contentDivider != null) {
                            contentDivider.setVisibility(View.VISIBLE);
                        }
                        if (txtContent != null) {
                            txtContent.setText(trackInfoShoutcast);
                            txtContent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (contentDivider != null) {
                            contentDivider.setVisibility(View.GONE);
                        }
                        if (txtContent != null) {
                            txtContent.setVisibility(View.GONE);
                        }
                    }

                    // description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    contentDivider = trackInfoView.findViewById(R.id.description_line);
                    txtContent = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (contentDivider != null) {
                            contentDivider.setVisibility(View.VISIBLE);
                        }
                        if (txtContent != null) {
                            txtContent.setText(trackInfoDescription);
                            txtContent.setVisibility(View.VISIBLE);

                            // scroll to previous position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (contentDivider != null) {
                            contentDivider.setVisibility(View.GONE);
                        }
                        if (txtContent != null) {
                            txtContent.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            // Mirrors the goto_current_track handler: visible only when the service plays this
            // playlist and it has a current index.
            boolean currentPlaylistIsPlaying = ((playlist != null) && (audioService != null)) && (playlist.isSamePlaylist(audioService.getPlaylist()));
            int position = currentPlaylistIsPlaying ? playlist.getCurrentIndex() : -1;
            menuItem.setVisible(currentPlaylistIsPlaying && (position != -1));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to ringtone types 1, 2 and 4 and act only if the first result is a
        // grant. The pending pair is cleared for every code, including those passed to the
        // superclass.
        switch (requestCode) {
            case 1:     // set ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:     // set notification
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:     // set alarm
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, 4);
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
        // AdManager is told about the restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated with a retained instance; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is saved so a recreated activity knows a lookup was in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read live only while the dialog is showing; otherwise no
        // offset is stored and onCreate defaults it to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The player service is bound with a START action and type 2 but not started, so
        // BIND_AUTO_CREATE keeps it alive while bound. The flag is set before binding so another
        // onStart cannot bind twice.
        if ((!audioBound) && (!audioBinding)) {
            audioBinding = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound, with BIND_IMPORTANT. If it is still bound, its
        // active file is selected again and this activity's cache file is preloaded.
        if ((!cacheBound) && (!cacheBinding)) {
            cacheBinding = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if ((cacheBound) && (audioCacheService != null)) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1603635523_6789f1768a_cache.dat");
        }

        // Filter cache status changed, download complete, already in cache
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Filter this app's player service messages for errors and metadata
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

        // Listen for ringtone results
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Filter LOADED, NOT_LOADED, SAVED, EXPANDED or ERROR
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // If this playlist can be expanded, save it
        if ((playlistExpandable) && (!Podcast_1603635523_6789f1768a_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        // Cancelling the task makes its loop stop at the next item and its onPostExecute skip the
        // redraw.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Release the player service.
        if (audioBound) {
            unbindService(playerConnection);
            audioBound = false;
            audioBinding = false;
        }

        // Detach the cache service from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // The cache is asked to save while the service reference is still held, before the
        // unbinding below sets it to null.
        AudioCacheService.requestSave(this, audioCacheService);

        // Release the cache service and its receiver.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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
        // View references are dropped so the next start looks them up again, and any refresh
        // progress is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, int vibrantColor) {
        // -1 means no swatch color, and the previous value is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // All of this activity's views, including the list, seek bar and time views, come from the
        // audio_main layout.
        setContentView(R.layout.audio_main);
    }

    // SERVICES
    //=======================================================================

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            // If the service already holds a non-empty copy of this playlist, the service's object
            // is adopted so both share one instance and its index and state. A different non-empty
            // playlist is left alone, and an empty or missing one receives this activity's list.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            // Replace the playlist
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }
                    // Cache statuses are reconciled now that the playing item is known.
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute();
                    }

                    // Start playing, if auto play is pending
                    boolean autoPlayCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && (!autoPlayCurrent));
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
            // The menu is rebuilt so goto_current_track visibility reflects the new service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the reference stays until onDestroy.
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // audio_cache.dat is selected as the active file and this activity's cache file is
            // preloaded; a LOADED broadcast for either name triggers another reconciliation.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1603635523_6789f1768a_cache.dat");

            if (audioService != null) {
                if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    audioService.setActive(true);
                }
            }
            // The adapter gets the cache service so the rows can show download status.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // On disconnection the adapter's cache is cleared so rows stop reading from the lost
            // service.
            cacheBound = false;
            cacheStatusStore = null;
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // COMPONENTS
    //=======================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares against the old list;
                // true when the service has no playlist or holds the same one.
                boolean servicePlaylistIsCurrent = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                // A loaded or expanded list always gets repeat OFF and the shuffle mode currently
                // in effect.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1603635523_6789f1768a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: merge the list into the service, redraw, save, then hand it
                    // to the service again when the service was on this list.
                    inlineSetPlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the playlist is expanded instead.
                requestPlaylistExpand();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistIsCurrent = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast_1603635523_6789f1768a_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlineSetPlaylist(playlist);
                    refreshAdapter();
                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The progress is hidden whether or not an expanded list came back.
                hideRefreshProgress();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING leads to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A status change may affect any row, so the whole list is redrawn.
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                // One of the items in the playlist may have changed status.
                // Refresh the row display.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        // The deletion toast appears only when the deleted uri belongs to this
                        // playlist.
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast_1603635523_6789f1768a.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (fileName != null) {
                    // Only loads of the two cache files this activity uses trigger a
                    // reconciliation and a redraw.
                    if ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast_1603635523_6789f1768a_cache.dat"))) {
                        cacheRefreshTask = new CacheRefreshTask();
                        if (cacheRefreshTask != null) {
                            cacheRefreshTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {

                // Do nothing
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                // Cache errors with a non-empty message are shown as a long toast.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast_1603635523_6789f1768a.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Do nothing if the currently selected playlist is not playing
            boolean playing = isCurrentPlaylistPlaying();
            if (!playing) {
                return;
            }
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is found lazily. Its maximum is reset from the service's duration
                // on every position update, and the progress comes from SEEK_POSITION, defaulting
                // to 0.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    // Player errors replace the track title text, which is also saved with the
                    // instance state.
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Get the caching status of the playlist in the background.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onCancelled() {
        }

        public CacheRefreshTask() {
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // Runs on a background thread and makes each cache record match the files on storage
            // and the playback state. The downloaded flag is dropped when the file is missing or
            // storage is unreadable; a DOWNLOADED status without the flag is flagged or reset to
            // NONE; queued items are downloaded when allowed; PLAYING or STREAMING becomes STOPPED
            // for items not playing; the playing item gets STREAMING, PLAYING or PAUSED. Returns
            // whether anything changed.
            boolean updated = false;
            AudioItem current;
            AudioItem item;
            boolean currentPlaylistIsPlaying;
            int count;
            String uri;
            CacheItem cacheItem;
            CacheItem.CacheStatus status;
            CacheItem.CacheStatus state;
            // A local copy keeps the loop on one service instance even if onStop sets the field to
            // null while the task runs.
            final AudioCacheService audioCacheService = Podcast_1603635523_6789f1768a.this.audioCacheService;

            if ((playlist != null) && (audioCacheService != null)) {
                boolean storageReadable = StorageUtils.isAvailable();
                boolean downloadNow = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    currentPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, rows are compared against
                    // AudioItem.empty() instead of the service's item.
                    current = (currentPlaylistIsPlaying) ? audioService.getCurrentItem() : AudioItem.empty();
                    count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per item; onStop cancels the task.
                        if (isCancelled()) {
                            break;
                        }
                        item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean itemIsPlaying = item.isSameAs(current);
                            if (audioCacheService.isInCache(uri)) {
                                cacheItem = audioCacheService.getCacheItem(uri);
                                // Flag and status are reconciled both ways: a set flag without a
                                // readable file is cleared, and a DOWNLOADED status without the
                                // flag becomes flagged if the file exists, or NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && isCachedFileAvailable(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReadable && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                status = cacheItem.status;
                                // A queued item is downloaded only when downloading is allowed now
                                // and the item is remote and not a live stream.
                                if ((downloadNow) && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if ((item.isRemote()) && (!item.type.isLiveStream())) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                    // A PLAYING or STREAMING status is cleared to STOPPED unless
                                    // this playlist is playing and this is its current item.
                                    if ((!currentPlaylistIsPlaying) || (!itemIsPlaying)) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // For the playing item the status follows the service; when it is
                            // neither playing nor paused, continue leaves the status as it is.
                            if (currentPlaylistIsPlaying && itemIsPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        state = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                audioCacheService.setStatus(uri, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the service only file existence is reconciled; the continue
                    // statements skip marking an update when a record already matches.
                    count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (audioCacheService.isInCache(uri)) {
                                cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {

            // Refresh the list if any cache status changed
            if ((!isCancelled()) && (updated)) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
