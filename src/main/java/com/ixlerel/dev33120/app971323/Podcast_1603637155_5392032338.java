/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads, ringtone setting
 * and track-info dialogs for it through two bound services: AudioService for playback and
 * AudioCacheService for downloads and saved progress. onStart binds both services and registers
 * four local broadcast receivers, and onStop saves state, unbinds them and unregisters the
 * receivers, so service references are usable only between those calls. The playlist is either
 * built from resource arrays or produced by a playlist-manager service that loads or expands a
 * JSON file. The manager reports back by broadcast, after which the list is redrawn and the
 * playback service is pointed at the new list. Context-menu group ids select the action for the
 * row whose position is the menu item id, and a background CacheSyncTask keeps cache statuses in
 * step with files on storage and with what the player is doing.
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

/**
 * Acts as its own click listener for the player buttons and as the adapter's listener for episode
 * taps and per-row context menus, so the adapter calls back into onEpisodeClick and
 * onCreateItemContextMenu with a row position.
 */
public class Podcast_1603637155_5392032338 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Controls whether download options are offered in the context menu.
     */
    private static boolean cacheEnabled = true;

    /**
     * Stays -1 until onCreate fills it from AppUtils.getCategoryId; the share actions use it to
     * look up the app name when no track text can be built.
     */
    int podcastCategoryId = -1;

    // Values related to the cached track info
    int trackInfoScrollY;
    /**
     * Together with the fields down to trackInfoDescription, holds the text the track-info dialog
     * (id 2) displays. showTrackInfo fills them, onPrepareDialog copies them into views, and all
     * of them are saved and restored across recreation; a null or empty value hides that section
     * of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view inflated when dialog 2 is first created; onPrepareDialog and
     * onSaveInstanceState look up child views in it, and both skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. The context menu
     * sets it before showDialog(3), and it is cleared when the fetch ends, fails or is cancelled.
     * It is saved under "GettingTrackInfo" so onCreate can tell that a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI that isNewHtml compares against: a live stream whose URI equals it skips the network
     * fetch and shows the dialog with empty metadata. Declared volatile so a write made on any
     * thread is seen by the next reader.
     */
    volatile String lastBadHtml;
    /**
     * Last text shown in the track_title view, kept apart from the view so it can be saved under
     * "StatusText" and shown again after recreation.
     */
    private String statusMessage;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the track arrays describe a list the playlist manager can expand; it decides
     * whether onStop saves the list and whether onRestart notifies the ad manager.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. The first
     * time both the service and the playlist are ready, track 0 starts if the player is idle, and
     * the flag is then cleared so this happens once.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained for a configuration change and reset in onPause.
     */
    private boolean configChanging;
    /**
     * True while the track-info dialog is open; its OK button or a cancel clears it, and it is
     * restored from saved state so the dialog content can be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu checks it and starts the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; when false the item is removed and
     * refreshMenuItem is dropped.
     */
    private boolean needRefresh;
    /**
     * Ringtone request (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer,
     * paired with the row position below; -1 means nothing is pending. The type doubles as the
     * permission request code, and both values are reset after every outcome.
     */
    private int pendingRequestType = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One reused Toast for shuffle and repeat messages, so repeated taps update a single toast
     * instead of creating a new one each time.
     */
    private Toast toast = null;
    private int noFlagsA = 0xdfffffff;
    private int noFlagsB = 0xdfffffff;
    private int swatchColor;
    /**
     * playerBound is true between onServiceConnected and the unbind in onStop. playerBindRequested
     * blocks a second bindService while the first bind is still pending, and onStop clears both.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Flipped on each Blinker tick so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView statusText;
    private final Handler handler = new Handler();
    /**
     * Runnable handed to Blinker; each run sets currentTimeText's visibility from blinkOn and then
     * flips the flag, and it does nothing until the view has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Screen rotation captured at the end of onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes
     * priority over autoPlayPending and is consumed once, whether or not playback could start.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Same pattern as playerBound and playerBindRequested, for the cache service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Runs on the main thread when the playback service binds. If the service has no list yet,
     * this activity's list is handed over; if it already plays an equivalent list, the service's
     * instance is adopted so index and state match what is playing. A CacheSyncTask then refreshes
     * download statuses, and any pending auto-play is resolved.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;
            // Nothing is handed over while the playlist has not loaded yet; refreshList repeats
            // the auto-play check once the list arrives.
            if (Podcast_1603637155_5392032338.this.playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(Podcast_1603637155_5392032338.this.playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (Podcast_1603637155_5392032338.this.playlist.isSamePlaylist(activePlaylist)) {
                    // Adopting the service's own instance lets the rows reflect the current index
                    // and state the service keeps updating.
                    Podcast_1603637155_5392032338.this.playlist = activePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Operator precedence makes this "stopped, or paused on another list": a track
                // from this same list that is paused is left paused rather than restarted.
                // Example: service paused on this list gives false; paused on a different list
                // gives true; stopped gives true either way.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused()
                        && !Podcast_1603637155_5392032338.this.playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track from the intent wins over the default track 0, and both flags
                // are cleared whether or not playback began, so the choice is made only once.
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
            // Redraws the options menu, whose goto_current_track item depends on the bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            playerBound = false;
        }
    };
    /**
     * On binding it selects and preloads the cache data files, gives the adapter the service so
     * rows can show download state, and starts a CacheSyncTask. On disconnect the adapter's cache
     * is set to null so rows stop reading from the lost service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // audio_cache.dat becomes the active file and this screen's own cache file is
            // preloaded; a later LOADED broadcast for either name starts another sync.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1603637155_5392032338_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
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
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };
    /**
     * Copies the service position into the seek bar and time label, showing "0:00" when the
     * service reports -1. It posts itself again every 1000 ms only while playing, so the loop ends
     * by itself when playback stops or pauses, and it returns at once if the service or the seek
     * bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                if (currentTimeText == null) {
                    currentTimeText = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeText != null) {
                    currentTimeText.setText(getElapsedTime(progress));
                }
            } else {
                seekBar.setProgress(progress);
                if (currentTimeText == null) {
                    currentTimeText = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeText != null) {
                    currentTimeText.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                // Keep updating while playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Creates a PendingIntent for a startService() call
     */
    static PendingIntent createPendingIntent(Context context,
            Playlist playlist, int trackIndex, String title, int requestCode) {
        // Setup the intent
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        // Create the PendingIntent for service usage
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an intent to start AudioService playing a particular song
     */
    private static Intent createPlayIntent(Context context,
            Playlist playlist, int trackIndex, String title) {
        // Targets AudioService explicitly with the PLAY action; player type 2 is the same value
        // every call site in this class assigns to audioService.playerType.
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        // The playlist id goes along only when a list is given; without one the intent carries
        // just the index and the other extras.
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1603637155_5392032338_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", title);
        }
        // Attaches a PendingIntent that, when sent, starts the playlist manager's load of this
        // screen's JSON file. A fresh request code from RequestCodes.next() keeps it from matching
        // and being reused for an earlier PendingIntent.
        Intent loadIntent = Podcast_1603637155_5392032338_PlaylistManager.createLoadIntent(context,
                "Podcast_1603637155_5392032338_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds share text as the title, an optional parenthesised part with album, second field and
     * formatted date, then the URI, all wrapped in the listening_to string. Example: title "Ep 1",
     * no album and a date gives "Ep 1 (<formatted date>) <uri>". With no title but a URI the text
     * is just the URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String genre = item.album;
            String year = item.date;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasGenre = (genre != null && genre.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            text = item.title;
            if (hasAlbum || hasGenre || hasYear) {
                text += " (";
                if (hasAlbum) {
                    text += album;
                    if (hasGenre) {
                        text += ", " + genre;
                    }
                    if (hasYear) {
                        // DateParser turns the stored date string into a Date, which is then
                        // formatted as a date with abbreviated names.
                        text += ", "
                                + DateUtils.formatDateTime(this,
                                        DateParser.parse(year).getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasGenre) {
                    text += genre;
                    if (hasYear) {
                        text += ", "
                                + DateUtils.formatDateTime(this,
                                        DateParser.parse(year).getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasYear) {
                    text += DateUtils.formatDateTime(this,
                            DateParser.parse(year).getTime(),
                            DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                }
                text += ")";
            }
            // Separates the descriptive part from the URI with one space.
            if (text.length() > 0) {
                text += " ";
            }
            text += item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second stage after the write-settings check: it makes sure external-storage write permission
     * is held, then sets the sound. Type and position are stored first because the permission
     * result only carries the request code. When a rationale is due, a confirm dialog asks first;
     * OK requests the permission, while Cancel or dismissing drops the pending request.
     */
    private void setRingtoneWithPermission(int type, int pos) {
        pendingRequestType = type;
        pendingTrackPosition = pos;
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Podcast_1603637155_5392032338.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackPosition = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            } else {
                // The request code is the type itself, 1 to 3, which onRequestPermissionsResult
                // maps back to ringtone, notification or alarm.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the type maps to RingtoneManager's constant and the pending
            // values are cleared at once. A type outside 1 to 3 sets nothing.
            switch (type) {
            case 1:
                setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(pos, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Called with the info task's result. It clears the fetch state first, then swaps the progress
     * dialog (3) for the info dialog (2).
     */
    void showTrackInfo(final AudioItem item,
            final StreamMetadata result) {
        pendingItem = null;
        infoTask = null;
        if (handler != null) {
            // The Handler was created with the activity on the main thread, so posting moves the
            // dialog work there whatever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Null and the shared empty instance both mean no stream metadata: the title
                    // stands alone and the stream section stays blank, which hides it in
                    // onPrepareDialog.
                    if (result != null && result != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a current song, it is placed under the item
                        // title after a blank line.
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                                : item.title;
                        // Five lines joined with the platform line separator: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(
                                        R.string.metadata_peak_listeners,
                                        result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                        result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for items shown through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The description starts scrolled to the top; showDialog(2) then leads to
                    // onPrepareDialog, which fills the views from these fields.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; back or
     * tapping outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * True for a non-null value that differs from lastBadHtml; a null value counts as not new.
     */
    boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks the file on storage at the path the cache service gives for the name; a missing
     * service or an empty name counts as absent.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private static String getElapsedTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Applies the mode to the service and the local list, writes its name under REPEAT_MODE in the
     * named preferences file with a synchronous commit, and shows toastMsg when one is given. The
     * options-menu callers pass null for a silent change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences(
                "com.ixlerel.dev33120.app971323.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Same as setRepeatMode without persistence: the shuffle mode lives only in the service and
     * the playlist object.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * First stage for the ringtone actions when the system write-settings permission is missing.
     * After confirmation it opens the system settings screen for this package with request code
     * 50, and onActivityResult re-checks the permission and continues with
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int pos) {
        pendingRequestType = type;
        pendingTrackPosition = pos;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    /**
     * Looks the view up lazily and caches it; onStop and playTrack null the cached view so the
     * next call finds it again in the current layout.
     */
    private void setStatusText(String status) {
        statusMessage = status;

        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.track_title);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Initiate playback on the specified track in the current list
     */
    private void playTrack(int position) {
        // Moves the list cursor first so the adapter and the service agree on the index.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter, an item or a bound service nothing
        // starts.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", position);
            // Resumes from saved progress: a value of 0 or more is sent as SEEK_TO, while a
            // negative value adds no seek.
            if (cacheService != null) {
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                }
            }
            // Starting the service as well as binding lets playback continue after the screen
            // unbinds; the bind is made only when not already bound, so the same connection is not
            // bound twice.
            startService(intent);
            statusText = null;
            if (!playerBound) {
                playerBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a device with telephony. Each failure shows a toast and stops; success hands
     * item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // If we get here and type == TYPE_RINGTONE, it means
                        // that the user is setting a ringtone while on a Wi-Fi
                        // only device. Disallow that.
                        if (!isPhoneDevice()
                                && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Used only in toast text; any type other than the three RingtoneManager constants throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Points the audio service at the given playlist, keeping its current
     * track if the service was already playing an equivalent list
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list there is nothing to sync.
        if (audioService != null && newPlaylist != null) {
            Playlist activeList = audioService.getPlaylist();
            // When the service holds no list, the new one is handed over directly without copying
            // index or state.
            if (activeList != null) {
                Playlist.prepare();
                // If the service's list equals this activity's playlist field, its index is left
                // as is. Otherwise an equivalent list gets its index remapped, and a
                // non-equivalent one returns early so the service keeps its own list. The
                // receivers set the field to the new list before calling here.
                if (!activeList.equals((Object) playlist)) {
                    if (!activeList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only if the item at it is still the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // by object and then by URI. Example: the service is at index 4 but the new
                    // list holds that item at 2, so the lookup gives 2.
                    int index = activeList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activeList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new list's cursor where it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state so the rows can show playing or paused correctly.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the permission now holds
     * and a request is pending, it continues to the storage-permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50: {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackPosition != -1) {
                    setRingtoneWithPermission(pendingRequestType,
                            pendingTrackPosition);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
            break;
        }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player buttons: play, pause and stop go to the service as intents and are ignored until it
     * is bound. Prev and next move the service when it holds this list; otherwise they only move
     * the list cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Plays from the list's current index, or index 0 when there is no list.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", index);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlaylistPlaying being true guarantees audioService is non-null here.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = currentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves one step around OFF, ONE_TRACK and ALL_TRACKS, starting from the
            // playlist's mode.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : repeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * The menu item id carries the row position and the group id the action, matching the groups
     * added in onCreateItemContextMenu. Handled groups return true; an id of -1 and unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 stores the item and opens the progress dialog; onPrepareDialog for dialog 3 then
        // starts the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
        // Groups 1 to 3 set the ringtone, notification or alarm sound, each gated by its own allow
        // flag. The write-settings check comes first; the storage permission is handled inside
        // setRingtoneWithPermission.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        String shareText = buildNowPlayingText(item);
                        // Falls back to a listening_to message with the app name.
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, podcastCategoryId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        case 11:
            // Download and play
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    // A fresh request code keeps this PendingIntent distinct from those built for
                    // earlier rows, so it does not match and reuse one of them.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = createPendingIntent(this, playlist,
                            position, item.title, requestCode);
                    if (playIntent != null) {
                        // With the service bound the download is requested directly; otherwise a
                        // DOWNLOAD intent starts the service with AUTOPLAY set and the play intent
                        // as AUTOPLAY_INTENT.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
                                    item.uri);
                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT",
                                    playIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            // Download only
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    // Same two routes as download-and-play, with autoplay off and no play intent.
                    if (cacheService == null) {
                        Intent downloadIntent = new Intent(
                                "com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
                                item.uri);
                        downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY",
                                false);
                        startService(downloadIntent);
                    } else {
                        cacheService.download(item.uri, false);
                    }
                }
            }
            break;
        // Cancelling needs a bound cache service; without one this choice does nothing.
        case 13:
            // Cancel download
            if (playlist != null && cacheService != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
            }
            break;
        // Stream (14) and play (15) both go through playTrack, which seeks to saved progress.
        case 14:
        case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause and stop only act when the row is the service's current track on this same
            // list.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            break;
        case 18:
            // Rewind
            if (audioService != null && playlist != null) {
                // Rewind: on the current track the player seeks to 0 and saved progress is reset;
                // on any other row only saved progress is reset, which needs the cache service.
                // The list redraws only when something changed.
                boolean rewound = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                    }
                    rewound = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(position), 0);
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
        case 19:
            // Delete the downloaded file
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Without a bound service a DELETE intent starts it; the DELETED broadcast
                    // later shows a toast if the URI is in this list.
                    if (cacheService == null) {
                        Intent deleteIntent = new Intent(
                                "com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
                                item.uri);
                        startService(deleteIntent);
                    } else {
                        cacheService.deleteCachedFile(item.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is published through the manager's
     * static slot because the intent carries only TRACK_INDEX, and CLEAR_TOP clears activities
     * above an existing episode screen in the task. The start runs through AdManager.runAfterAd.
     */
    @Override
    public void onEpisodeClick(int position) {
        // Forward to the episode activity
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1603637155_5392032338_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1603637155_5392032338_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.runAfterAd(this, new IntentRunnable(this, intent));
    }

    /**
     * Adds entries for one row: the group is the action and the item id the position. Without a
     * bound cache service only the share entry can appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // Remote, non-local items with no cached file get download and stream actions; the
                // else branch covers local or cached items and offers direct play and delete.
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !cacheService.hasCachedFile(item.uri)) {
                    if (cacheEnabled) {
                        CacheItem.CacheStatus downloadStatus = cacheService.getStatus(item.uri);
                        // Example: status NONE gives both download entries; STREAMING gives
                        // Download only; QUEUED, DOWNLOADING, DOWNLOADED or PLAYING gives neither.
                        boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                                && downloadStatus != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // If the item isn't streaming, offer the user
                            // the option to download and play it
                            boolean isStreaming = cacheService.getStatus(item.uri) == CacheItem.CacheStatus.STREAMING;
                            if (!isStreaming) {
                                menu.add(11, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            // Offer just the download option
                            menu.add(12, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Offer the option to cancel the download
                    boolean isDownloading = cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // Offer the stream option
                    CacheItem.CacheStatus streamStatus = cacheService.getStatus(item.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // Offer pause, stop, rewind
                    boolean isAtCurrentTrack = isPlaylistPlaying() && playlist.isCurrentIndex(position);
                    // Pause needs this row to be the service's current track and playing, while
                    // Stop also accepts paused. Rewind appears for the current track when the
                    // player is past 0, and for other rows when saved progress is above 0.
                    boolean isPlaying = isAtCurrentTrack
                            && audioService.isPlaying();
                    boolean isPlayPaused = isAtCurrentTrack
                            && (audioService.isPlaying()
                            || audioService.isPaused());
                    if (isPlaying) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlayPaused) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        int progress = audioService != null ? audioService.getCurrentPosition() : -1;
                        if (progress > 0) {
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Uses the playlist's recorded state: Play is hidden only while this row is
                    // current and Playing, Pause shows for Playing or Preparing, and Stop for
                    // anything but Stopped.
                    boolean isAtCurrentTrack = isPlaylistPlaying() && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState audioState = playlist.state;
                    if (!isAtCurrentTrack
                            || audioState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isAtCurrentTrack) {
                        if (audioState == AudioService.PlaybackState.Playing
                                || audioState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (audioState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        int progress = audioService != null ? audioService.getCurrentPosition() : -1;
                        if (progress > 0) {
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only when a cached file exists for the URI.
                    if (item != null && cacheService.hasCachedFile(item.uri)) {
                        menu.add(19, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                // Menu item for share
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603637155_5392032338_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the list view, restores dialog, status and refresh state, and reads auto-play
     * requests from the intent. It then either asks the playlist manager to load the JSON list or
     * builds the list from resource arrays. A list from the manager arrives later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603637155_5392032338_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (podcastCategoryId == -1) {
            podcastCategoryId = AppUtils.getCategoryId(this);
        }

        // gettingTrackInfo records that an info dialog was open or a fetch was running, which
        // changes the max age passed to the load below.
        boolean gettingTrackInfo = false;
        boolean fromNotification = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusMessage = savedInstanceState.getString("StatusText");
            if (statusMessage != null) {
                setStatusText(statusMessage);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 only on a fresh launch; recreation or a notification tap leaves the
        // player as it is.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        if (!Podcast_1603637155_5392032338_PlaylistManager.isLoading(this)) {
            // No saved playlist: load it if it can be expanded, otherwise
            // build it from the resource arrays
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast_1603637155_5392032338_track_types,
                    R.array.Podcast_1603637155_5392032338_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 86400 × 1000 = 86,400,000 ms, one day, on a normal start and 0
                // when a track-info dialog was open or loading; the manager receives it as
                // MAX_AGE_MILLISECS.
                long maxAgeMilliSeconds = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMilliSeconds = 86400 * 1000;
                }
                Intent loadIntent = new Intent(
                        "com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager.action.LOAD",
                        null, this, Podcast_1603637155_5392032338_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                        "Podcast_1603637155_5392032338_playlist.json");
                loadIntent.putExtra(
                        "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliSeconds);
                startService(loadIntent);
            } else {
                // Non-expandable lists are built at once from the four parallel track arrays, with
                // the asset folder path, and shown right away through refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast_1603637155_5392032338/podcast_playlist_21";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast_1603637155_5392032338_track_files,
                        R.array.Podcast_1603637155_5392032338_track_titles,
                        R.array.Podcast_1603637155_5392032338_track_descriptions,
                        R.array.Podcast_1603637155_5392032338_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = repeatMode();
                resourceBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already busy: on a fresh start this only records whether refresh
            // applies, since a restored bundle already supplied those values.
            if (savedInstanceState == null) {
                // Saved playlist: note whether it can be refreshed
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast_1603637155_5392032338_track_types,
                        R.array.Podcast_1603637155_5392032338_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the refresh spinner while an expansion is running, or defers it until the menu
            // exists.
            if (Podcast_1603637155_5392032338_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog for the info fetch; cancelling it cancels the
     * task and removes the dialog so it is rebuilt next time. Dialog 2 inflates the info layout
     * and keeps it in trackInfoView, and both its OK button and a cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
        case 3:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
            return progressDialog;
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return builder.create();
        default:
            break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned in the action bar when visible. The refresh item is kept only while
     * needRefresh holds, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Cancels any running info fetch and drops the service reference, so code that checks
     * audioService treats the service as gone.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here, including the shuffle and repeat items when no playlist exists, fall
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // The episode screen opens only when the service holds this list and there is a
            // current index; otherwise a toast says there is no current track.
            boolean isActive = playlist != null
                    && audioService != null
                    ? playlist.isSamePlaylist(audioService.getPlaylist())
                    : false;
            int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            if (isActive && currentIndex != -1) {
                Intent intent = new Intent(this, Podcast_1603637155_5392032338_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentIndex);
                Podcast_1603637155_5392032338_PlaylistManager.setCurrentPlaylist(playlist);

                startActivity(intent);
                handled = true;
            } else {
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
            }
            break;
        case R.id.preferences:
            Intent intent = new Intent(this,
                    PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;
        case R.id.share:
            String shareText = "";
            // Prefers the service's now-playing text plus the current URI, treating the no_track
            // placeholder as empty. It falls back to the list's current item, then to the app
            // name.
            if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AppUtils.getAppName(this, podcastCategoryId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first so the rebuilt list can return to it in
            // refreshList.
            saveScrollState();
            startPlaylistExpansion();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent2 = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent2);
            }
            handled = true;
            break;
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                setShuffleMode(mode, null);
                handled = true;
            }
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                setShuffleMode(mode, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the top visible row and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the cached strings into the
     * info layout; for dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Nothing to fill when the dialog is not meant to show or its layout was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView
                            .setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView
                    .findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);
            // Each section (heading, separator line, text) is shown with its text or set fully
            // GONE when empty; the same rule repeats for album, year, stream and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView
                    .findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView
                    .findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView
                    .findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView
                    .findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView
                            .setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position of the description
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    // Scrolling is posted so it runs after the new text has been laid out.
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
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
            break;
        case 3:
            // Without an item the dialog is removed on a later turn of the main loop, after
            // showDialog has returned.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Metadata goes to showTrackInfo; an error clears the fetch state and removes the
            // progress dialog; full track info goes to the per-screen callback class along with
            // the item.
            InfoCallback callback = new InfoCallback() {
                @Override
                public void onMetadata(StreamMetadata streamData) {
                    showTrackInfo(item, streamData);
                }

                @Override
                public void onError(String html, int code) {
                    pendingItem = null;
                    infoTask = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                @Override
                public void onTrackInfo(TrackInfo info) {
                    new Podcast_1603637155_5392032338_TrackInfoCallback(Podcast_1603637155_5392032338.this, item).onTrackInfo(info);
                }
            };
            // A live stream whose URI differs from lastBadHtml is queried over the network; a
            // matching URI shows the dialog straight away with empty metadata.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingItem = item;
                    infoTask = new StreamInfoTask(callback);
                    infoTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, StreamMetadata.empty());
                }
            } else {
                pendingItem = item;
                // Assets are opened from the app package with the playlist folder as prefix;
                // example: uri "a.mp3" with folder "dir" opens "dir/a.mp3". An IOException clears
                // the fetch and removes the dialog.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    // Any other item is read from its URI by UrlInfoTask.
                    infoTask = new UrlInfoTask(callback);
                    infoTask.execute(new String[]{item.uri});
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Hides goto_current_track unless the service holds this list and a current index exists, the
     * same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem episodeItem = menu.findItem(R.id.goto_current_track);
        if (episodeItem != null) {
            boolean isActive = playlist != null
                    && audioService != null
                    ? playlist.isSamePlaylist(audioService.getPlaylist())
                    : false;
            int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            episodeItem.setVisible(isActive && currentIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone types used as request codes, and the sound is set only on a
     * grant. Pending values are cleared after any result, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perms,
                                           int[] grants) {
        switch (reqCode) {
        case 1: {
            if (grants.length > 0
                    && grants[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if (grants.length > 0
                    && grants[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackPosition,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if (grants.length > 0
                    && grants[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(reqCode, perms, grants);
            break;
        }
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Notifies the ad manager only when the playlist is expandable.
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
     * Marks the activity as retained for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The description scroll is read from the live view only while
     * the dialog is showing; otherwise no scroll value is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusMessage);
    }

    /**
     * Binds both services and registers the four receivers. Each step is guarded, so a start that
     * follows another start without a stop neither binds twice nor registers a receiver twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it can keep running after this screen
        // unbinds; BIND_IMPORTANT raises its priority while bound. When already bound, the cache
        // files are selected again instead.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1603637155_5392032338_cache.dat");
        }

        // All receivers use local broadcasts; the null checks pair with onStop, which unregisters
        // and nulls each one.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(
                        cacheReceiver, cacheFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver,
                        audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringFilter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            ringFilter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        ringFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Reverses onStart: saves an expandable list unless a save is already running, cancels the
     * sync task, unbinds both services and unregisters the receivers. Cached views are dropped so
     * later lookups use the current layout.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist that hasn't been saved yet
        if (playlistExpandable && !Podcast_1603637155_5392032338_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        // The adapter is detached from the cache before the service is unbound, so rows stop
        // reading from it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Asks for the cache state to be saved before the reference is released.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        statusText = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A color of -1 keeps the previous swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int hashCode) {
        if (color != -1) {
            swatchColor = color;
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
     * True when the bound service holds a list equivalent to this one, whether or not audio is
     * actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The write-settings permission applies from API 23; older versions count as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as a phone, so only a device reporting PHONE_TYPE_NONE is
     * refused ringtones.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a spinner; if the item does not exist yet,
     * startProgressWhenReady makes onCreateOptionsMenu do it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes a fresh list carrying folder, source, shuffle mode, repeat OFF and episode class
     * as the manager's current playlist, then asks the manager to expand it from the four resource
     * arrays and save the result to the JSON file. The PLAYLIST_EXPANDED broadcast brings the
     * result back.
     */
    private void startPlaylistExpansion() {
        // Start the playlist expansion
        Intent intent = new Intent(
                "com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1603637155_5392032338_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast_1603637155_5392032338/podcast_playlist_21";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338_Episode";
        Podcast_1603637155_5392032338_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1603637155_5392032338_track_files);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1603637155_5392032338_track_titles);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1603637155_5392032338_track_descriptions);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1603637155_5392032338_track_types);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1603637155_5392032338_playlist.json");
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and later swaps in the current list and cache, then
     * restores the saved scroll. If both list and service exist it resolves auto-play: the
     * requested track, else track 0, each only when the player is stopped or paused on another
     * list.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this,
                        this, this, playlist, cacheService,
                        R.layout.podcast_list_row_podcast_1603637155_5392032338));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    listAdapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                playTrack(autoPlayTrack);
            }
            // The track request is consumed here, and the code after the branch also clears
            // autoPlayPending.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                playTrack(0);
            }
        } else {
            // No auto-play request is pending, so the flags stay as they are.
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Returns the shuffle mode for the playlist
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // Falls back from the list's mode to the service's mode, then to SEQUENTIAL.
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
     * Returns the repeat mode for the playlist
     */
    private static Playlist.RepeatMode repeatMode() {
        // Returns OFF on every call.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the list position saved by saveScrollState()
     */
    private void restoreScrollPosition() {
        // Reads listIndex from this activity's own preferences, 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Save the current topmost list item and playlist index if there is a
     * playlist
     */
    private void saveScrollState() {
        int listIndex;
        if (layoutManager != null) {
            // NO_POSITION, such as when no row is fully visible, is stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
        } else {
            return;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // Also records the playback state name and current index when a list exists.
                    editor.putString("playerState",
                            playlist.state.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Publishes the list through the manager's static slot before starting SAVE, since the intent
     * carries only the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(
                "com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager.action.SAVE",
                null, this, Podcast_1603637155_5392032338_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1603637155_5392032338_playlist.json");
        Podcast_1603637155_5392032338_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * LOADED and EXPANDED adopt the manager's current list with this screen's repeat and shuffle
     * modes, sync the service, redraw and refresh the menu; LOADED also saves the list. NOT_LOADED
     * starts an expansion, and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the list is replaced: when the service has no list or one
                // equivalent to the old list, it also receives the new list below.
                boolean isActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = Podcast_1603637155_5392032338.repeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                Playlist newList = Podcast_1603637155_5392032338_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylistState();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to building the list by expansion.
                startPlaylistExpansion();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = Podcast_1603637155_5392032338.repeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                Playlist newList = Podcast_1603637155_5392032338_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                PlaylistStatus status;
                String statusName = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must be a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException otherwise.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Ignores every broadcast while the service does not hold this list. State changes redraw the
     * rows, position updates move the seek bar and time label, and errors appear in the status
     * line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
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
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    // The maximum is refreshed from the service duration on each update, then the
                    // position is taken from SEEK_POSITION, default 0.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    if (currentTimeText == null) {
                        currentTimeText = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeText != null) {
                        currentTimeText
                                .setText(getElapsedTime(seekPosition));
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Status changes redraw the list, DELETED shows a toast for URIs in this list, a LOADED of
     * either cache file reruns CacheSyncTask and redraws, and ERROR shows a non-empty message as a
     * toast.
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
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
                        || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null
                            && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast_1603637155_5392032338.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (fileName != null
                        && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1603637155_5392032338_cache.dat"))) {

                    // Re-check the cache entries in the background
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1603637155_5392032338.this, message,
                            Toast.LENGTH_LONG).show();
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

    /**
     * A background task that brings the cache statuses of the playlist items
     * in line with the files on storage and the current playback
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the main thread and reads playlist and audioService directly. It
         * returns true when any status changed, and onPostExecute then redraws the list.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean found = false;
            // Copied into a local once so the whole pass uses the same service reference even if
            // the field is nulled meanwhile.
            AudioCacheService cacheService = Podcast_1603637155_5392032338.this.cacheService;
            if (playlist == null || (cacheService == null)) {
                return found;
            }

            // Storage availability is checked once per pass; when it is unavailable, every
            // downloaded entry counts as missing its file.
            boolean cacheMounted = StorageUtils.isAvailable();

            // Queued downloads start only when StorageUtils.isDownloadAllowed returns true.
            boolean isOnWifi = StorageUtils.isDownloadAllowed();

            if (audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // When this list is not on the service, AudioItem.empty() is used as the active
                // item so no row matches it.
                AudioItem activeItem = isActive ? audioService.getCurrentItem()
                        : AudioItem.empty();
                int count = playlist.size();
                for (int i = 0; i < count; ++i) {
                    // Checked for each item so a cancel from onStop ends the pass early.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String fromUri = item.uri;
                    boolean isCurrentItem = item.isSameAs(activeItem);

                    // Drop cache entries whose files are gone
                    if (cacheService.isInCache(fromUri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                        // The downloaded flag is set but the file is missing: the flag is cleared
                        // and a redraw is due.
                        if (cacheItem.downloaded) {
                            boolean fileExists = cacheMounted && cachedFileExists(cacheService, cacheItem.fileName);
                            if (!fileExists) {
                                cacheService.setFlag(fromUri, false);
                                found = true;
                            }
                        } else {
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Status DOWNLOADED without the flag: the flag is set if the file
                            // exists, else the status resets to NONE; either way a redraw is due.
                            if (status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean fileExists = cacheMounted
                                        && cachedFileExists(cacheService, cacheItem.fileName);
                                if (fileExists) {
                                    cacheService.setFlag(fromUri, true);
                                } else {
                                    cacheService.setStatus(fromUri,
                                            CacheItem.CacheStatus.NONE);
                                }
                                found = true;
                            }
                        }
                        // The status is read from cacheItem again after the file checks above.
                        CacheItem.CacheStatus status = cacheItem.status;
                        if (isOnWifi && status == CacheItem.CacheStatus.QUEUED) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                cacheService.download(item.uri, false);
                            }
                        } else if (status == CacheItem.CacheStatus.PLAYING
                                || status == CacheItem.CacheStatus.STREAMING) {
                            // A PLAYING or STREAMING status left on an item that is not the
                            // service's current one becomes STOPPED.
                            if (!isActive || !isCurrentItem) {
                                cacheService.setStatus(fromUri,
                                        CacheItem.CacheStatus.STOPPED);
                                found = true;
                            }
                        }
                    }
                    // The current item's status mirrors the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused; any other player state leaves it unchanged.
                    if (isActive && isCurrentItem) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                cacheService.setStatus(fromUri,
                                        CacheItem.CacheStatus.STREAMING);
                            } else {
                                cacheService.setStatus(fromUri,
                                        CacheItem.CacheStatus.PLAYING);
                            }
                            found = true;
                        } else if (audioService.isPaused()) {
                            cacheService.setStatus(fromUri,
                                    CacheItem.CacheStatus.PAUSED);
                            found = true;
                        }
                    }
                }
            } else {
                // Without a service only the file checks run, and continue skips entries that
                // needed no change so they do not set found.
                int count = playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String fromUri = item.uri;

                    // Drop cache entries whose files are gone
                    if (cacheService.isInCache(fromUri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                        if (cacheItem.downloaded) {
                            boolean fileExists = cacheMounted && cachedFileExists(cacheService, cacheItem.fileName);
                            if (!fileExists) {
                                cacheService.setFlag(fromUri, false);
                            } else {
                                continue;
                            }
                        } else {
                            CacheItem.CacheStatus status = cacheItem.status;
                            if (status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean fileExists = cacheMounted
                                        && cachedFileExists(cacheService, cacheItem.fileName);
                                if (fileExists) {
                                    cacheService.setFlag(fromUri, true);
                                } else {
                                    cacheService.setStatus(fromUri,
                                            CacheItem.CacheStatus.NONE);
                                }
                            } else {
                                continue;
                            }
                        }
                        found = true;
                    }
                }
            }
            return found;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only for a pass that was not cancelled and changed something.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
