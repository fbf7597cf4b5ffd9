/*
 * Presents a podcast's episode list and controls its playback, download cache and per-episode
 * actions. The list comes either straight from resource arrays or from the playlist manager
 * service, whose LOADED, NOT_LOADED and EXPANDED broadcasts replace the playlist field and rebuild
 * the RecyclerView adapter. Playback runs in AudioService and downloads in AudioCacheService; both
 * are bound in onStart (the audio service also in playTrack) and unbound in onStop, and each
 * connection reconciles the shared playlist and starts a CacheSyncTask that brings cache flags in
 * line with files and playback. Local broadcast receivers registered in onStart and removed in
 * onStop keep rows, seek bar and status text current. Row context menus carry the action as the
 * group id and the track index as the item id, which onContextItemSelected decodes; track details
 * go through progress dialog 3, a background fetch, then info dialog 2.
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
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * The activity is the button click listener and, through setupRecyclerAdapter, the episode click
 * and context menu listener that PlaylistAdapter calls back for each row.
 */
public class Podcast_1603635222_f7f903b095 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so it holds for every instance of this activity; when false, onCreateItemContextMenu
     * offers no "download" or "download and play" entries.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * One checker is shared by all instances; isParentReachable asks it about this activity with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not looked up yet; onCreate fills it from AppUtils.getCategoryId, and the share
     * paths pass it to AppUtils.getAppName when they have no track text.
     */
    int fallbackTitleId = -1;
    /**
     * Hold a sound request across the rationale dialog, the system permission prompt and the
     * write-settings screen; -1 means nothing is pending, and every exit path puts both back to
     * -1. pendingRingtoneType receives the track index from onContextItemSelected and is later
     * passed to setItemAsSound as the item index.
     */
    private int pendingRequestCode = -1, pendingRingtoneType = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Texts of the info dialog: showTrackInfo fills them, onCreate restores them, onPrepareDialog
     * shows them in dialog 2 and onSaveInstanceState stores them.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Kept so the last status or error text survives recreation through the saved instance state.
     */
    private String statusText;

    private AudioCacheService audioCacheService;

    /**
     * The requested flag is set before bindService so a repeated onStart before the connection
     * arrives does not bind twice; onStop clears both once it unbinds.
     */
    private boolean audioCacheBound, audioCacheBindRequested;
    /**
     * The latest sync run; each service connection and each cache LOADED broadcast replaces it,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheSnapshot cacheStatusCallback;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * autoPlayPending asks the first connection or adapter setup to start track 0; needRefresh
     * keeps the refresh menu entry; playlistExpandable marks a list built by the playlist manager;
     * progressWhenReady remembers a spinner request made before the menu existed.
     */
    private boolean autoPlayPending, boundInstance, needRefresh, playlistExpandable, progressWhenReady;
    /**
     * True while dialog 2 is on screen; its OK button and cancel both clear it, and onCreate uses
     * it to load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * With the three sound flags false, groups 1 to 3 in onContextItemSelected only mark the item
     * handled; shareEnabled adds the per-row share entry and showShareAction keeps the toolbar
     * share action.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false,
            shareEnabled = true, showShareAction = true;
    /**
     * Created lazily by setRepeatMode or setShuffleMode and then reused for each message.
     */
    private Toast toast = null;
    /**
     * Vertical scroll of dialog 2's ScrollView; saved only while the dialog shows, reset to 0 by
     * showTrackInfo and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    private TextView trackTitleView;
    /**
     * The item whose details are being fetched; set before showDialog(3), cleared when a result
     * arrives or the fetch is cancelled, and saved as a Parcelable so a recreated activity can
     * fetch again.
     */
    AudioItem pendingAudioItem;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask metadataTask;
    private int toolbarColor;
    /**
     * displayRotation stays -1 unless onCreate obtains the default Display.
     */
    private int lastPosition = -536870913, lastDuration = -536870913, displayRotation = -1;
    /**
     * Uri of the last live stream whose metadata fetch failed; dialog 3 compares against it
     * through isNewBadHtml to skip fetching that stream again. Being volatile, a write is seen by
     * reads on any thread.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once an autoplay attempt uses it.
     */
    private int autoPlayTrack = -1;

    /**
     * blinkVisible is the state the blink runnable applies next; the two audio flags mirror the
     * cache service's bound and requested pair.
     */
    private boolean audioServiceBound = false, audioServiceBindRequested = false, blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, which the fetch callbacks rely on to touch dialogs.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, whose get() can return null,
            // hence the null check before any use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            // A service with no list or an empty one is handed this activity's playlist and made
            // active.
            if (playlist != null && audioService != null) {
                Playlist currentOrNewPlaylist = audioService.getPlaylist();
                if (currentOrNewPlaylist == null || currentOrNewPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // When the service already plays the same list, the activity adopts the
                    // service's instance so both share one current index and state, and the
                    // adapter is pointed at it; a different list in the service is left alone.
                    if (playlist.isSamePlaylist(currentOrNewPlaylist)) {
                        playlist = currentOrNewPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentOrNewPlaylist);
                        }
                    }
                }

                // A fresh sync now that playback state is known lets rows show playing, paused or
                // streaming status.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // An explicit autoPlayTrack wins over autoPlayPending. Autoplay starts only when
                // the service is stopped, or paused on a different list, so it never interrupts
                // this list. Example: paused on this same list gives canAutoPlay false and nothing
                // starts. Both flags are cleared either way, so each is tried once.
                boolean autoPlayTrackAfterCacheScan = autoPlayTrack >= 0;
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrackAfterCacheScan) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so goto_current_track visibility reflects the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            audioCacheBound = true;

            // Selects the shared cache file and preloads this activity's own cache file; onStart
            // repeats the same pair when already bound, and a LOADED broadcast for either name
            // triggers a resync.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1603635222_f7f903b095_cache.dat");

            // Reactivates the audio service only when it is playing this activity's list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);
            // Gives the adapter the cache so rows can show download status.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                 cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Dropping the cache from the adapter keeps rows from reading a service that is gone.
            audioCacheBound = false;
            cacheStatusCallback = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };

    // Toggles the current time label on and off each time it runs.
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Starting from blinkVisible false, the first run hides the label and sets the flag,
            // the second run shows it again, and so on.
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

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service's position and mirrors it in the seek bar and time label; -1
            // stands for no position and shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself on the seek bar every 1000 ms only while playing, so the loop
                    // ends on pause or stop and has to be posted again to restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1603635222_f7f903b095.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent; the caller passes a fresh RequestCodes
     * value so this request does not match an earlier PendingIntent and reuse its extras, since
     * flags 0 returns a matching existing one unchanged.
     */
    static PendingIntent createServicePendingIntent(Context context, Playlist playlist,
                                                    int trackIndex, String uniqueUriString, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, uniqueUriString);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, the player type, the
     * playlist id when a list exists, the playlist manager's action prefix and an optional title.
     * It also carries a nested PendingIntent which, when sent, starts the playlist manager's load
     * of the saved playlist JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String uniqueUriString) {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1603635222_f7f903b095_PlaylistManager.getActionPrefix());

        // The title extra is added only for a non-empty string.
        if (uniqueUriString != null && !uniqueUriString.isEmpty())
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", uniqueUriString);

        Intent intentLoad = Podcast_1603635222_f7f903b095_PlaylistManager.createLoadIntent(context,
                "Podcast_1603635222_f7f903b095_playlist.json");
        // The nested PendingIntent gets its own request code, apart from the outer one.
        int requestCodeLoad = RequestCodes.next();

        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context,
                requestCodeLoad, intentLoad, 0));

        return intent;
    }

    /**
     * Builds share text: the title, then an optional "(artist, album, date)" part, then the uri,
     * all wrapped in the listening_to string. Example: title "Ep", artist "A", no album, a date
     * gives "Ep (A, <short date>) <uri>". With no title only the uri is used, and with neither the
     * text is empty before wrapping.
     */
    private String buildTrackText(AudioItem trackItem) {
        String text = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String pubDate = trackItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                // The bracket is added only when at least one of artist, album or date is present;
                // the first part present gets no leading comma.
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    Date date;
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // The date text goes through DateParser and is shown as an abbreviated
                            // date without time.
                            date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                text = (title.length() > 0 ? title + " " : title) + trackItem.uri;
            } else {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Ends a metadata fetch and shows its result. It clears the task and pending item at once,
     * then posts the dialog work to the UI handler because fetch callbacks can call it from other
     * threads. The posted step closes progress dialog 3, fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String lineSeperator = System.getProperty("line.separator");
                    // Null or the empty metadata, as passed by AudioErrorNotifier and by stream
                    // errors, shows only the item title with no stream section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The stream's song title goes under the item title after two line
                        // separators; the status block lists online state, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + lineSeperator + lineSeperator + metadata.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeperator
                                + getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners})
                                + lineSeperator
                                + getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners})
                                + lineSeperator
                                + getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners})
                                + lineSeperator
                                + getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    }
                    // Artist, album and year are cleared so sections from an earlier track do not
                    // show; onPrepareDialog hides empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the list, then stores its enum name under
     * REPEAT_MODE in the "SoundBoardActivity" preferences with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor settingsEditor = prefs.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("REPEAT_MODE", mode.name());
                settingsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0 && msg != null && msg.length() > 0) {
            // One Toast is reused so quick repeated changes replace the text instead of queueing.
            // A null or empty msg shows nothing, which keeps the
            // menu paths silent.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the play order to the player and to the list, as setRepeatMode does with the
     * repeat mode. A null or empty msg shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Unlike setRepeatMode, the shuffle mode is not written to preferences.
        if (audioService != null)
            audioService.setShuffleMode(mode);
        if (playlist != null)
            playlist.shuffleMode = mode;
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the button constant, and the cancel
     * listener covers back or touch-outside dismissal, so callers can clear their pending request
     * on each path.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True only when the service exists, the name is non-empty and a file is present at the path
     * the service gives for that name.
     */
    private boolean isCacheFileExisting(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the last failed one; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the text for saved state and looks up the title view only once, since onStop and
     * playTrack reset the cached reference.
     */
    private void showStatusText(String str) {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * Looks up the time label lazily and keeps it, so later calls skip findViewById.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the request, explains why the setting is needed, and on OK opens the system's
     * manage-write-settings screen for this package with request code 50, which onActivityResult
     * handles. Cancel, other buttons and dismissal clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE /*-2*/:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE /*-1*/:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                                startActivityForResult(writeSettingsIntent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603635222_f7f903b095_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed to the shared ParentChecker to decide whether the parent
        // screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource string array.
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Builds a row's context menu. The group id names the action and the item id is the row
     * position, which onContextItemSelected reads back as the track index. Remote items not yet
     * cached get download, cancel, stream and playback entries driven by cache status; local or
     * cached items get play, pause, stop, rewind and delete driven by the list's state. Without
     * the cache service only the header and share appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Remote and not local and not cached; otherwise the second branch treats the item
                // as directly playable.
                boolean isRemoteNotCached = item != null && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.hasCachedFile(item.uri);
                boolean isCurrentTrack;
                if (isRemoteNotCached) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheStatus status;
                        // Download entries are offered only when the item is not queued,
                        // downloading, downloaded or playing. "Download and play" is further left
                        // out while streaming. Example: a STREAMING item shows only "download".
                        boolean showDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (showDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while a download is running.
                    if (audioCacheService != null
                            && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus status2;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean showStream = audioCacheService != null
                            && (status2 = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && status2 != CacheItem.CacheStatus.DOWNLOADING
                            && status2 != CacheItem.CacheStatus.DOWNLOADED
                            && status2 != CacheItem.CacheStatus.PLAYING;
                    if (showStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // The row is the current track only when the service plays this list and the
                    // list's current index equals the row.
                    isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears while playing or paused, with rewind if the position is past 0;
                    // for any other row rewind appears only when the cache holds saved progress
                    // above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    // This branch reads the list's own state instead of asking the service.
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered unless this row is the current track and already playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        // Pause appears for Playing or Preparing, stop for any state except
                        // Stopped.
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only when the cache holds a file for the item.
                    if (item != null && audioCacheService.hasCachedFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row whenever sharing is on, even without the cache
            // service.
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onEpisodeClick(int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex < 0)
            return;

        // CLEAR_TOP reuses an episode screen already on the stack; the index travels as
        // TRACK_INDEX.
        Intent intentTrackView = new Intent(this, Podcast_1603635222_f7f903b095_Episode.class);
        intentTrackView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentTrackView.putExtra("TRACK_INDEX", trackIndex);

        // The list is stored as the playlist manager's current playlist before the episode screen
        // starts, and the start itself runs through AdManager.runAfterAd.
        Podcast_1603635222_f7f903b095_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAfterAd(this, new IntentRunnable(this, intentTrackView));
    }

    /**
     * Checks storage write permission before setting a sound. Without it, it shows a rationale
     * dialog or asks directly, and the outcome continues in onRequestPermissionsResult under the
     * same request code. With it, codes 1, 2 and 3 map to sound types 1, 2 and 4
     * (RingtoneManager's ringtone, notification and alarm constants) and the pending request is
     * cleared.
     */
    private void setSoundWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE /*-2*/:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE /*-1*/:
                                        ActivityCompat.requestPermissions(
                                                Podcast_1603635222_f7f903b095.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(
                    this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                setItemAsSound(ringtoneType, 1);
                break;
            case 2:
                setItemAsSound(ringtoneType, 2);
                break;
            case 3:
                setItemAsSound(ringtoneType, 4);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionRequestedArray, int[] grantResultsArray) {
        // Grant result 0 is PackageManager.PERMISSION_GRANTED; codes 1 to 3 use the same mapping
        // as setSoundWithPermission, with the stored pendingRingtoneType as the item index.
        switch (requestCode) {
            case 1:
                if (grantResultsArray.length > 0 && grantResultsArray[0] == 0) {
                    setItemAsSound(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResultsArray.length > 0 && grantResultsArray[0] == 0) {
                    setItemAsSound(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResultsArray.length > 0 && grantResultsArray[0] == 0) {
                    setItemAsSound(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissionRequestedArray, grantResultsArray);
                break;
        }
        // The pending pair is cleared for every request code, including those passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed the stored request is retried,
        // which may still ask for storage permission; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends one item to SetRingtoneService after a chain of checks: mounted storage, a playlist, a
     * valid index, not a live stream, and telephony when a ringtone is asked for. Each failed
     * check shows a long toast instead. The service gets the item, the playlist folder and the
     * sound type.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // hasTelephony is false only when a TelephonyManager exists and
                        // reports PHONE_TYPE_NONE, so ringtones are refused just on such devices.
                        // Notification and alarm sounds are not affected.
                        if (!hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm, so ringtoneType must be one of those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) no separate permission exists, so it returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return !(telephoneManager != null && telephoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(new StringBuilder("Invalid type: ")
                        .append(ringtoneType).toString());
        }

        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private static String getEventName() {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and playing a list the same as this one; receivers
        // and the next and previous buttons use it to decide between service and local actions.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to rebuild the list. A skeleton playlist with the folder, manual
     * source, current play order, repeat off and the episode activity name becomes the manager's
     * current playlist. The EXPAND intent passes the four resource array ids, the JSON file name
     * and a save flag. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1603635222_f7f903b095_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // Same folder as onCreate uses; dialog 3 prefixes asset names with it.
        builder.folder = "Podcast_1603635222_f7f903b095".concat("/").concat("podcast_playlist_19");
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095_Episode";

        Playlist playlist = builder.build();

        Podcast_1603635222_f7f903b095_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1603635222_f7f903b095_track_files);
        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1603635222_f7f903b095_track_titles);
        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1603635222_f7f903b095_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1603635222_f7f903b095_track_types);
        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1603635222_f7f903b095_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time or refreshes its list and cache, then restores the scroll
     * position. Autoplay runs here too, needing both a playlist and a service; whichever of
     * playlist arrival or service connection comes second starts the track. autoPlayTrack wins
     * over autoPlayPending and both are cleared once tried.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast_1603635222_f7f903b095));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean sameAsCurrentPlaylist;
            if (autoPlayTrack >= 0) {
                sameAsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts only when stopped, or paused on another list, so a track of this list in
                // progress is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                sameAsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither autoplay request is set, so the flags are left as they are.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Starts a track in the service. The list's current index is set first, even if the method
     * then returns because the adapter, item or service is missing. The service gets this list,
     * then a play intent with the index and, when the cache holds progress of 0 or more, a SEEK_TO
     * position. The title view reference is dropped so the next lookup finds it again, and the
     * service is bound if it is not yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);

        if (audioCacheService != null) {
            int lastPosition = audioCacheService.getProgress(item.uri);
            if (lastPosition >= 0) {
                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", lastPosition);
            }
        }
        startService(playIntent);

        trackTitleView = null;
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Precedence: the list's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = null;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    private void restoreListPosition() {
        // Reads the activity's private preferences key listIndex, defaulting to the top row.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int firstItemPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItemPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (for example an empty
     * list), together with the list's playback state name and current index, using a synchronous
     * commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == -1) {
                firstItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor spEdit = prefs.edit();
                if (spEdit != null) {
                    spEdit.putInt("listIndex", firstItemPosition);
                    if (playlist != null) {
                        spEdit.putString("playerState", playlist.state.name());
                        spEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spEdit.commit();
                }
            }
        }
    }

    // Keeps the player's current track when a freshly loaded list replaces the one it plays.
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        // Works only with a bound service and a new list; with no list in the service it just
        // hands the new one over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from the one held here, the new list is used
                // only if it is the same playlist; otherwise the method returns and the service
                // keeps its list.
                if (!currentPlaylist.equals((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept if its item matches the service's current
                    // item; otherwise the current item is looked up in the new list by item, then
                    // by uri. Example: index -1 and a current item found by uri at row 2 makes 2
                    // the new current index.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Reacts to cache service broadcasts. STATUS_CHANGE and a LOADED event for either cache file
     * refresh rows, the latter after a fresh sync. DELETED shows a toast when the uri belongs to
     * this list. ERROR shows the message from its ERROR_MESSAGE extra.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri;
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (!(uri == null || uri.length() <= 0 || playlist == null)) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast_1603635222_f7f903b095.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                // Only the shared cache file and this activity's own file trigger a resync,
                // matching what onStart and the connection load.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1603635222_f7f903b095_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else {
                if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                    uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (uri != null && uri.length() > 0) {
                        Toast.makeText(Podcast_1603635222_f7f903b095.this, uri, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Everything is ignored unless the service is playing this list, which also means
            // audioService is non-null below.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The seek bar's maximum follows the service's duration on each position
                    // update, and the label shows the SEEK_POSITION extra as time.
                    int progress = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(progress);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(progress));
                    }
                }
            } else if (!"com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                    // Service errors replace the track title text through showStatusText, so the
                    // message also survives recreation.
                    String msg = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        showStatusText(msg);
                    }
                }
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, reset repeat to OFF, keep the earlier play order, reconcile with the
     * service and rebuild the adapter; LOADED also saves the list and EXPANDED hides the spinner.
     * NOT_LOADED starts an expand, and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentlyPlaying;
            if ("com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service is bound and either has no list or plays one same as the
                // list held before the swap; computed first because the swap changes the playlist
                // field. Example: an unbound service gives false.
                currentlyPlaying = (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) ? false : true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist field is replaced, so the shuffle mode of the old list
                // carries over to the new one.
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist newPlaylist = Podcast_1603635222_f7f903b095_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    applyLoadedPlaylist(playlist);

                    setupRecyclerAdapter();
                    savePlaylist();

                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                currentlyPlaying = (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) ? false : true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist newPlaylist = Podcast_1603635222_f7f903b095_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    applyLoadedPlaylist(playlist);

                    setupRecyclerAdapter();

                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // Enum.valueOf throws IllegalArgumentException unless the STATUS extra is
                        // the exact name of a PlaylistStatus constant.
                        PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(status);
                        switch (playlistManagerStatus) {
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
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)
                    && "com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Stores this list as the manager's current playlist before sending SAVE with the JSON file
     * name; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager.action.SAVE",
                null, this, Podcast_1603635222_f7f903b095_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1603635222_f7f903b095_playlist.json");
        Podcast_1603635222_f7f903b095_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Posted to the handler; the weak reference lets the activity be collected while the runnable
     * waits, and a collected activity makes it do nothing.
     */
    public static class CancelPendingTrackInfo implements Runnable {
        private WeakReference<Podcast_1603635222_f7f903b095> activityReference;

        public CancelPendingTrackInfo(Podcast_1603635222_f7f903b095 activity) {
            activityReference = new WeakReference<>(activity);
        }

        public void run() {
            Podcast_1603635222_f7f903b095 activity = activityReference.get();
            if (activity != null) {
                activity.removeDialog(3);
            }
        }
    }

    /**
     * Shows the info dialog with null metadata, which gives the item title without a stream
     * section; the weak reference is handled as in CancelPendingTrackInfo.
     */
    public static class AudioErrorNotifier implements Runnable {
        private WeakReference<Podcast_1603635222_f7f903b095> activityReference;
        private AudioItem item;

        public AudioErrorNotifier(Podcast_1603635222_f7f903b095 activity, AudioItem item) {
            activityReference = new WeakReference<>(activity);
            this.item = item;
        }

        public void run() {
            Podcast_1603635222_f7f903b095 activity = activityReference.get();
            if (activity != null) {
                activity.showTrackInfo(item, null);
            }
        }
    }

    /**
     * Metadata callback for items that are not live streams. The file's tags go to the info
     * dialog, and a failure posts AudioErrorNotifier through the activity's handler.
     */
    public static class InfoCallback implements com.ixlerel.dev33120.app971323.InfoCallback {
        private WeakReference<Podcast_1603635222_f7f903b095> activityRef;
        private AudioItem item;

        public InfoCallback(Podcast_1603635222_f7f903b095 activity, AudioItem item) {
            activityRef = new WeakReference<>(activity);
            this.item = item;
        }

        public void onMetadata(StreamMetadata metadata) {
        }

        public void onTrackInfo(TrackInfo trackInfo) {
            Podcast_1603635222_f7f903b095 activity = activityRef.get();
            if (activity != null) {
                // Each result is passed to a new Podcast_1603635222_f7f903b095_TrackInfoCallback
                // built for this activity and item.
                new Podcast_1603635222_f7f903b095_TrackInfoCallback(activity, item).onTrackInfo(trackInfo);
            }
        }

        public void onPrepared() {
        }

        public void onStart() {
        }

        public void onStop() {
        }

        public void onError(String html, int code) {
            Podcast_1603635222_f7f903b095 activity = activityRef.get();
            if (activity != null && activity.handler != null) {
                activity.handler.post(new AudioErrorNotifier(activity, item));
            }
        }

        public void onBufferStatus(String bufferStatus) {
        }

        public void onCacheStatus(boolean inCache) {
        }
    }

    /**
     * Metadata callback for live streams, used by dialog 3 when isNewBadHtml allows a fetch.
     */
    public static class StreamInfoCallback implements com.ixlerel.dev33120.app971323.InfoCallback {
        private WeakReference<Podcast_1603635222_f7f903b095> activityRef;
        private AudioItem item;

        public StreamInfoCallback(Podcast_1603635222_f7f903b095 activity, AudioItem item) {
            activityRef = new WeakReference<>(activity);
            this.item = item;
        }

        public void onMetadata(StreamMetadata metadata) {
            if (metadata != null) {
                Podcast_1603635222_f7f903b095 activity = activityRef.get();
                if (activity != null && activity.handler != null) {
                    // A good result clears the failure record so the next request for any stream
                    // fetches again; null metadata is ignored.
                    activity.lastBadHtml = null;
                    activity.showTrackInfo(item, metadata);
                }
            }
        }

        public void onPrepared() {
        }

        public void onStart() {
        }

        public void onStop() {
        }

        public void onError(String html, int code) {
            Podcast_1603635222_f7f903b095 activity = activityRef.get();
            if (activity != null) {
                // Recording the uri makes dialog 3 skip fetching this stream next time and show
                // empty metadata right away.
                activity.lastBadHtml = item.uri;
                activity.showTrackInfo(item, StreamMetadata.empty());
            }
        }

        public void onBufferStatus(String bufferStatus) {
        }

        public void onCacheStatus(boolean inCache) {
        }
    }

    /**
     * Runs each time a managed dialog is shown, including when the superclass restores dialogs
     * after recreation. For dialog 2 it fills the title and shows each of artist, album, year,
     * stream and description with its heading and rule when non-empty, hiding all three otherwise.
     * For dialog 3 it starts the metadata fetch for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View hLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hLine != null) {
                        hLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hLine != null) {
                        hLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                hLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hLine != null) {
                        hLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hLine != null) {
                        hLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                hLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hLine != null) {
                        hLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hLine != null) {
                        hLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                hLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hLine != null) {
                        hLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hLine != null) {
                        hLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                hLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hLine != null) {
                        hLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            final ScrollView scrollView = sv;
                            // Posting delays the scroll until the description text has been laid
                            // out, so the saved offset can be reached.
                            sv.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hLine != null) {
                        hLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // pendingAudioItem has to be set before showDialog(3), as onContextItemSelected does;
            // onCreate restores it so a recreated progress dialog fetches again.
            AudioItem item = pendingAudioItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams that already failed skip the network fetch and go straight to
                    // showTrackInfo with empty metadata.
                    if (isNewBadHtml(item.uri)) {
                        pendingAudioItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingAudioItem = item;
                    InfoCallback callback = new InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder. Example: folder "F" and uri
                            // "a.mp3" open "F/a.mp3"; a null or empty folder opens the uri as is.
                            String assetName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException ioe) {
                            // A missing asset ends the fetch and posts AudioErrorNotifier, so the
                            // user still gets the dialog with the title.
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new AudioErrorNotifier(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        metadataTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, the progress dialog is removed by a posted runnable,
                // after onPrepareDialog has returned.
                handler.post(new CancelPendingTrackInfo(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancel stops the fetch with interruption, forgets the pending item and removes
                // the dialog so the next showDialog(3) builds a new one; without a running task
                // nothing happens.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play needs a bound service; it hands over this list and plays its current
                    // index, or 0 without a list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast_1603635222_f7f903b095.this, audioService.getClass());
                        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.next:
                    // When the service plays this list it advances; otherwise only the list's own
                    // cursor moves and rows refresh, and with no list a toast explains.
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, Podcast_1603635222_f7f903b095.this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast_1603635222_f7f903b095.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast_1603635222_f7f903b095.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Podcast_1603635222_f7f903b095.this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast_1603635222_f7f903b095.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast_1603635222_f7f903b095.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast for
                    // the new mode. Example: ONE_TRACK becomes ALL_TRACKS and shows
                    // repeating_all_songs.
                    Playlist.RepeatMode repeatMode = playlist != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode playOrder;
                    // Toggles between SEQUENTIAL and SHUFFLE based on the effective play order, so
                    // with no list the service's mode decides.
                    if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        playOrder = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(playOrder, getString(R.string.audio_shuffle_is_on));
                    } else {
                        playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(playOrder, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        // The key "LastBad7Html" must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is up, as the view's scroll is
        // meaningless otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The superclass restore recreates any managed dialogs, which reruns onCreateDialog and
        // onPrepareDialog with the fields onCreate restored.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list view, restores saved dialog and refresh state, reads the autoplay extras
     * and chooses the playlist source. When the manager is not already loading, an expandable list
     * is loaded by the manager service and a fixed one is built from resource arrays at once. When
     * it is loading, the flags are recomputed on a fresh start and the spinner is shown during an
     * expand.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603635222_f7f903b095_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleId == -1) {
            fallbackTitleId = AppUtils.getCategoryId(this);
        }

        boolean isTrackInfoShowing = false;

        if (savedInstanceState != null) {
            isTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isTrackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time counts as the info dialog showing, so the load
            // below uses a zero maximum age.
            if (pendingAudioItem != null) {
                isTrackInfoShowing = true;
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
                showStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromTaskBackStack = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromTaskBackStack = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is asked for only on a fresh launch that did not come from the
        // notification.
        autoPlayPending = savedInstanceState == null && !launchedFromTaskBackStack;
        if (!Podcast_1603635222_f7f903b095_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603635222_f7f903b095_track_types,
                    R.array.Podcast_1603635222_f7f903b095_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours; 0 is passed instead while the info dialog is showing or
                // being fetched.
                long maxPlaylistAge = 86400000L;
                if (showingTrackInfo || isTrackInfoShowing) {
                    maxPlaylistAge = 0L;
                }
                Intent loadIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager.action.LOAD",
                        null, this, Podcast_1603635222_f7f903b095_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                        "Podcast_1603635222_f7f903b095_playlist.json");
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
                startService(loadIntent);
            } else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.folder = "Podcast_1603635222_f7f903b095".concat("/").concat("podcast_playlist_19");

                builder = builder.fromResources(this, R.array.Podcast_1603635222_f7f903b095_track_files,
                        R.array.Podcast_1603635222_f7f903b095_track_titles,
                        R.array.Podcast_1603635222_f7f903b095_track_descriptions,
                        R.array.Podcast_1603635222_f7f903b095_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095_Episode";

                // The built list is shown immediately; no manager broadcast follows for it.
                playlist = builder.build();

                setupRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603635222_f7f903b095_track_types,
                        R.array.Podcast_1603635222_f7f903b095_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast_1603635222_f7f903b095_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when a retained instance is requested during a configuration change; onPause clears
        // it.
        boundInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 is ignored so the earlier toolbar colour stays.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action is shown in the toolbar with its icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh; its reference lets showRefreshProgress
        // expand it, and a spinner requested before the menu existed is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service plays this list and it has a current
        // index; the service connection and playlist broadcasts invalidate the menu to recheck
        // this.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = playlist != null && audioService != null;
            if (visible) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currIndex = playlist.getCurrentIndex();
                visible = samePlaylist && currIndex != -1;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Opens the episode screen for the current track under the same rule as its
            // visibility, else shows a no_current_track toast.
            case R.id.goto_current_track:
                boolean showingCurrentItem;
                int currIndex = -1;
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currIndex = playlist.getCurrentIndex();

                    showingCurrentItem = samePlaylist && currIndex != -1;
                } else {
                    showingCurrentItem = false;
                }
                if (showingCurrentItem) {
                    Intent intentTrackView = new Intent(this, Podcast_1603635222_f7f903b095_Episode.class);
                    intentTrackView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentTrackView.putExtra("TRACK_INDEX", currIndex);

                    Podcast_1603635222_f7f903b095_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intentTrackView);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
                break;

            case R.id.refresh:
                {
                    // The list position is saved before the expand so the rebuilt adapter returns
                    // to it.
                    saveListPosition();
                    startPlaylistExpand();
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;

            // The menu's repeat and shuffle items pass a null message, so no toast appears, and do
            // nothing without a list.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(newShuffleMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(newShuffleMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                {
                    String str = "";
                    // An active service supplies the text: its now-playing text unless it equals
                    // the no_track string, then the current item's uri. Otherwise the list's
                    // current item is used through buildTrackText, and empty text falls back to
                    // the app name.
                    if (audioService != null && audioService.isActive()) {
                        String altTitle = audioService.getNowPlayingText();
                        if (altTitle != null && altTitle.length() > 0 && !altTitle.equals(getString(R.string.no_track))) {
                            str = getString(R.string.listening_to, new Object[]{altTitle});
                        }
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            if (str.length() > 0) {
                                str = str + " ";
                            }
                            str = str + item.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        str = buildTrackText(playlist.getCurrentItem());
                    }
                    if (str.length() == 0) {
                        str = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, fallbackTitleId)});
                    }
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra("android.intent.extra.TEXT", str);
                    startActivity(shareIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        // Handled items return true without reaching the superclass.
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position added in onCreateItemContextMenu, so it is the track
        // index; -1 skips straight to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            boolean itemHandled = false;
            Intent intentCacheService;
            boolean handled;
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 go through the write-settings screen first when the system
                    // setting cannot be written, otherwise straight to the storage permission
                    // check.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    itemHandled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    itemHandled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    itemHandled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        // Shares buildTrackText for the chosen row, falling back to the app name,
                        // with a toast when the row or list is missing.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String str = buildTrackText(audioItem);
                                String shareText = str.length() == 0
                                        ? getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, fallbackTitleId)})
                                        : str;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    itemHandled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to start the fetch.
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }
                    itemHandled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this play PendingIntent separate. With
                            // the cache service bound it downloads directly with autoplay;
                            // otherwise a DOWNLOAD intent carries the uri, the autoplay flag and
                            // the PendingIntent.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = createServicePendingIntent(this,
                                    playlist, trackIndex, audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intentCacheService = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intentCacheService.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                                    intentCacheService.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                                    intentCacheService.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intentCacheService);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    itemHandled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Plain download, only for remote items that are not live streams, with
                        // the same service or intent fallback and autoplay off.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                intentCacheService = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intentCacheService.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                                intentCacheService.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                                startService(intentCacheService);
                            }
                        }
                    }
                    itemHandled = true;
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    itemHandled = true;
                    break;
                case 14:
                // Stream and play both go through playTrack, which resumes from saved cache
                // progress.
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    itemHandled = true;
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the service's
                    // list.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    itemHandled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    itemHandled = true;
                    break;
                case 18:
                    // Rewinding the current track seeks to 0 and zeroes its saved progress; any
                    // other row only has its saved progress zeroed, so playTrack later sends
                    // SEEK_TO 0. Rows refresh only when something changed.
                    handled = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    itemHandled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletion goes directly to the bound cache service, otherwise through
                            // a DELETE intent with the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intentCacheService = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intentCacheService.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                                startService(intentCacheService);
                            }
                        }
                    }
                    itemHandled = true;
                    break;
                default:
                    break;
            }
            if (itemHandled) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here records the scroll position and playback state each time the screen leaves
        // the foreground.
        saveListPosition();
        boundInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service once per start cycle; the requested flag blocks a second bind
        // until onStop clears it.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent audioIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;

            Intent cacheServiceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it until it stops itself.
            startService(cacheServiceIntent);

            bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);

        } else {
            // When already bound, the cache files are selected again as the connection callback
            // would.
            if (audioCacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.setActiveFile("audio_cache.dat");
                    audioCacheService.preloadFile("Podcast_1603635222_f7f903b095_cache.dat");
                }
            }
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so registrations stay paired.
        if (audioCacheServiceReceiver == null) {

            IntentFilter audioCacheServiceFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            audioCacheServiceFilter.addCategory("android.intent.category.DEFAULT");

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
            }
        }

        if (audioServiceReceiver == null) {

            IntentFilter audioServiceFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter setRingtoneFilter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter playlistManagerFilter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the sync, unbinds both
     * services, detaches the cache from the adapter, asks the cache service to save, removes all
     * four receivers, drops cached views and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast_1603635222_f7f903b095_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        // The adapter's cache is cleared before audioCacheService is nulled so rows do not keep a
        // reference to an unbound service.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null)
            playlistAdapter.setCache((CacheSnapshot) null);

        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // AdManager is told of the restart only when the list is expandable.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a fetch still running so its callback does not open dialogs for a finishing
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Expands the refresh action view as a spinner if the menu exists; otherwise records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases so a later menu build does not show a stale spinner.
        progressWhenReady = false;
    }

    /**
     * Reconciles cache entries for every item in the list with files on disk and with playback,
     * off the UI thread. Without a bound audio service only the downloaded flags and DOWNLOADED
     * status are checked. onPostExecute refreshes rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean itemsChanged = false;
            // The service is read into a local once, so onStop nulling the field during the run
            // does not change the instance used.
            AudioCacheService audioCacheService = Podcast_1603635222_f7f903b095.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // When storage is unavailable every downloaded flag counts as having no file.
                boolean doNotCacheFiles = !StorageUtils.isAvailable();
                boolean autoDownloadQueued = StorageUtils.isDownloadAllowed();
                int fileCount;
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, and samePlaylist also guards the playback branch below.
                    AudioItem currItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    fileCount = playlist.size();
                    // isCancelled is checked for each item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < fileCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.isSameAs(currItem);
                            if (audioCacheService.isInCache(fileName)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileName);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag whose file is missing, or unusable
                                    // storage, clears the flag.
                                    if (!(!doNotCacheFiles && isCacheFileExisting(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setFlag(fileName, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (!doNotCacheFiles && isCacheFileExisting(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlag(fileName, true);
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued items start downloading when StorageUtils allows it,
                                // unless local or a live stream.
                                if (autoDownloadQueued && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped current track keeps its status.
                            if (samePlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(fileName, audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING);
                                    itemsChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    fileCount = playlist.size();

                    for (int i = 0; i < fileCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (audioCacheService.isInCache(fileName)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileName);
                                if (cacheItem.downloaded) {
                                    // A downloaded item whose file exists needs no change and is
                                    // skipped.
                                    if (!doNotCacheFiles && isCacheFileExisting(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setFlag(fileName, false);
                                } else {
                                    // Items neither flagged nor DOWNLOADED are skipped.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (!doNotCacheFiles && isCacheFileExisting(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlag(fileName, true);
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return itemsChanged;
        }

        @Override
        protected final void onPostExecute(Boolean itemsChanged) {
            // Rows refresh only for a completed run that changed something, while the view still
            // exists.
            if (!isCancelled() && itemsChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
