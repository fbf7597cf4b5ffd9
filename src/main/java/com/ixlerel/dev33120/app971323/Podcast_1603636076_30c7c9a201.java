/*
 * Shows a podcast episode list in a RecyclerView, plays episodes through a bound AudioService and
 * downloads them through a bound AudioCacheService. The `playlist` field comes from one of two
 * places: onCreate builds it straight from resource arrays, or the playlist manager service loads
 * or expands it and announces the result by local broadcast, after which the receiver replaces the
 * field and rebinds the adapter. onStart binds both services and registers four local receivers,
 * and onStop undoes all of that, so the service fields are only usable between those two calls.
 * Row context menus and toolbar items turn user choices into intents for the services. Setting a
 * track as a ringtone passes through a write-settings step and then a storage-permission step, and
 * the request waiting on the user is kept in two int fields.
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
 * The activity is its own click listener, episode click listener and context menu listener, which
 * is why setupAdapter passes `this` three times when it creates the PlaylistAdapter.
 */
public class Podcast_1603636076_30c7c9a201 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The same saved-playlist file name goes into the manager's LOAD, SAVE and EXPAND intents and
     * into the load PendingIntent nested in buildPlayIntent, so all four refer to one stored copy.
     */
    private static final String SAVED_PLAYLIST_FILE = "Podcast_1603636076_30c7c9a201_playlist.json";

    /**
     * These keys live in getPreferences(MODE_PRIVATE) and are written by savePlaybackState. Only
     * the list index is read back, in restoreScrollPosition.
     */
    private static final String PREF_TRACK_INDEX = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String ACTION_PLAY = "com.ixlerel.dev33120.app971323.audio.action.PLAY";
    /**
     * Static switch checked before the Download and Download-and-play context items are offered.
     * Nothing in this class assigns it, so it keeps its initial value of true.
     */
    private static boolean downloadAllowed = true;
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX";

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track. A service with no playlist simply receives the new one. If the service holds
     * a different object that is not the same playlist as the new one, the method returns and
     * leaves the service alone. Otherwise it carries the current index across and copies the
     * service's playback state into the new playlist before installing it.
     */
    static void setCurrentPlaylistOnService(Podcast_1603636076_30c7c9a201 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist oldPlaylist = activity.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service already holds the very object the activity uses, no index needs
                // mapping, and only the playback state is copied below.
                if (!oldPlaylist.equals((Object) activity.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The old playlist's index is trusted only if the item at that index is still
                    // the one the service reports as current. Otherwise the service's current item
                    // is looked up in the new playlist, first by equality and then by URI. For
                    // example, if old index 3 no longer matches but the playing item sits at
                    // position 5 in the new list, newIndex becomes 5.
                    int newIndex = oldPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), activity.audioService.getCurrentItem())) {
                        AudioItem oldItem = activity.audioService.getCurrentItem();
                        if (oldItem != null) {
                            newIndex = playlist.indexOf(oldItem);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                // Copying the service's state lets the list rows and the context menu, which read
                // playlist.state, agree with what is actually playing.
                playlist.state = activity.audioService.getPlaybackState();
            }
            activity.audioService.setPlaylist(playlist);
            // Player type 2 is the value this activity always uses, both on the service field and
            // in the PLAYER_TYPE extra of its intents.
            activity.audioService.playerType = 2;
        }
    }

    /**
     * Wraps the play intent in a service PendingIntent with flags 0. Android treats PendingIntents
     * that differ only in their extras as the same one, so callers pass a fresh request code to
     * keep each track's extras separate.
     */
    static PendingIntent getPlaybackPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds the play command: track index, player type 2, the playlist id when there is a
     * playlist, the manager's action prefix, and an optional title. It also nests a PendingIntent
     * that runs the manager's load intent for SAVED_PLAYLIST_FILE, which gives the service a way
     * to have the saved playlist loaded.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", index);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast_1603636076_30c7c9a201_PlaylistManager.getActionPrefix());
        // A null or empty title leaves the TITLE extra out entirely instead of sending an empty
        // string.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1603636076_30c7c9a201_PlaylistManager.createLoadIntent(context, SAVED_PLAYLIST_FILE);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * A single checker, shared by every instance of this activity, answers isParentReachable with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * These three codes serve three roles at once. They are the ContextMenuGroups ids for the
     * ringtone actions, the request code passed to requestPermissions, and the value kept in
     * pendingPermissionTrack. onRequestPermissionsResult maps each one back to a RingtoneManager
     * type.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_ASK_WRITE_SETTINGS = 50;
    /**
     * Holds the ringtone kind (1 to 3) while a permission prompt is open, and
     * pendingPermissionType holds the playlist index. The value -1 in either field means nothing
     * is pending.
     */
    private int pendingPermissionTrack = -1;
    private int pendingPermissionType = -1;

    /**
     * Builds share text of the form "title (album, artist, date) uri" and wraps it in the
     * listening_to string. Parts that are missing are left out, and the parentheses appear only if
     * at least one part exists. For title "Ep1", artist "Ann" and uri "ep1.mp3" the track text is
     * "Ep1 (Ann) ep1.mp3". An item without a title contributes only its uri, and a null item
     * contributes an empty track.
     */
    private String formatItemTitle(AudioItem item) {
        String track = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                // Album, artist and date are joined with ", " in that order. Each branch below
                // covers which one comes first, so the list never starts with a separator.
                if (haveAlbum || haveArtist || haveDate) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveDate) {
                            // The raw date string goes through DateParser, and the result is
                            // rendered by DateUtils with abbreviated names and the date only.
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveArtist) {
                        title += artist;
                        if (haveDate) {
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveDate) {
                        Date d = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                // The uri is appended after a space, so the shared text always ends with the
                // track's location.
                title += item.uri;
                track = title;
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    track = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Second step of the ringtone flow, which runs after write-settings access is confirmed. It
     * records the kind and the index first, because the permission result arrives later in a
     * separate callback. If storage access is already granted it applies the ringtone at once and
     * clears the pending pair. If not, it asks for the permission, with the kind as request code,
     * and shows a rationale dialog first when Android says one is due.
     */
    private void requestStoragePermissionAndSave(int track, int selectedItem) {
        pendingPermissionTrack = track;
        pendingPermissionType = selectedItem;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // do I need rationale?
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionTrack, which was just set
                                // to the kind, so onRequestPermissionsResult can pick the right
                                // ringtone type.
                                ActivityCompat.requestPermissions(Podcast_1603636076_30c7c9a201.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionTrack);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clearing both fields on Cancel, or on any other button, means a
                                // late result has nothing to act on.
                                pendingPermissionTrack = -1;
                                pendingPermissionType = -1;
                        }
                    }
                };
                showPermissionDialog(msg, listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingPermissionTrack = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        track);
            }
        } else {
            // Permission is already held. The kind picks the RingtoneManager type, and any other
            // value does nothing.
            switch (track) {
                case PERMISSION_RINGTONE:
                    setAsRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setAsRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setAsRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionTrack = -1;
            pendingPermissionType = -1;
        }

    }

    /**
     * The same listener handles OK and Cancel. It tells them apart by the button constant it
     * receives, and dismissing the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies a repeat mode to the bound service and to the local playlist, whichever exist, and
     * stores its name under REPEAT_MODE in a private preferences file. commit() writes
     * synchronously. This class never reads the stored value back; the playlists it builds start
     * with RepeatMode.OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so a new message replaces the text of the previous one
            // instead of queuing another toast.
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
     * Updates the service and the local playlist, as setRepeatMode does with the repeat mode, and
     * shows the message in the same reused toast.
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
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Ids for the managed dialogs. showDialog leads to onCreateDialog once per id and to
     * onPrepareDialog before each showing, and removeDialog discards the cached dialog.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;

    /**
     * The info-dialog texts. showTrackInfo or the track-info callback fills them, onPrepareDialog
     * renders them, and they survive recreation through the instance-state bundle.
     */
    String trackTitle;

    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info dialog. It is captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * The item whose info is being fetched. It is non-null from the TRACK_INFO choice until a
     * result, a failure or a cancel clears it, and it is saved as a Parcelable so a recreated
     * activity knows a lookup was under way.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata lookup failed. differsFromLastBad uses it to skip
     * asking that stream again. The metadata callback writes it and the UI thread reads it, and
     * the field is volatile.
     */
    volatile String lastBadHtml;

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read in onCreate.
     */
    private final static String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private final static String KEY_STATUS_TEXT = "StatusText";
    private final static String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String KEY_INFO_TEXT_TITLE = "TrackInfoTitle";
    private final static String KEY_INFO_TEXT_ALBUM = "TrackInfoAlbum";
    private final static String KEY_INFO_TEXT_ARTIST = "TrackInfoArtist";
    private final static String KEY_INFO_TEXT_YEAR = "TrackInfoYear";
    private final static String KEY_INFO_TEXT_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_INFO_TEXT_DESCRIPTION = "TrackInfoDescription";
    private final static String KEY_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String KEY_EXPANDING_PLAYLIST = "PlaylistIsExpandable";
    private final static String KEY_NEED_REFRESH = "NeedRefreshAction";
    /**
     * Intent extra naming a track index to start automatically once the service is bound.
     */
    private final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * An intent carrying this extra as true suppresses the default auto-play of track 0.
     */
    private final static String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * True when the resource track list must be expanded by the playlist manager. It enables
     * saving on stop, the refresh action and the ad restart hook.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Whichever of
     * setupAdapter and onServiceConnected can act first consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    private View infoView;

    /**
     * Display rotation recorded at creation.
     */
    private int rotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, whose action view serves as the progress indicator. It is null
     * when the refresh action is removed or the menu does not exist yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showProgress call made before the menu existed, so onCreateOptionsMenu can
     * replay it.
     */
    private boolean progressVisible;
    private boolean needRefreshAction;

    private Playlist playlist;
    private CacheSnapshot cacheListener;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    private int toolbarColor;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getCategoryId. It is used to look up the app
     * name for share text.
     */
    int themeIndex = -1;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Most paths check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private Toast toast = null;
    private int unsetFlagsA = (~0) & ~(1 << 29);    // all flags set except bit 29
    private int unsetFlagsB = (~0) & ~(1 << 29);

    /**
     * serviceBound and serviceBinding together keep onStart and startTrack from binding the audio
     * service twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Read from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each flag gates its ringtone action in onContextItemSelected. All three start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls the Share item in the row context menus. shareMenuVisible controls the toolbar
     * Share item.
     */
    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;
    /**
     * Toggled by the blinker on each tick to alternate the current-time view.
     */
    private boolean timeVisible = false;
    private AudioCacheService audioCacheService;
    /**
     * Bound and binding flags for the cache service, with the same roles as serviceBound and
     * serviceBinding.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * The latest cache sync task. onStop cancels it, and startCacheSync replaces it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    // toggles the current time view on each tick
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // On a tick where timeVisible is true the view is shown, and the flag then flips, so
            // successive ticks alternate between visible and invisible.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time label. While the service is
     * playing it reposts itself on the seek bar every 1000 ms, so the loop ends by itself once
     * playback stops or pauses. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1603636076_30c7c9a201.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the time view up lazily. If the layout has no such view the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onClick(View view) {
        // Handles the transport buttons. Play, pause and stop are sent as intents through
        // startService, and prev and next fall back to moving the local cursor when the service is
        // busy with another playlist.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        switch (id) {
            // Play first installs this activity's playlist on the service. It then asks to play
            // the playlist's current index, or 0 when there is no playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent nextIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    nextIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    nextIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    startService(nextIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.prev: {
                // Only when the service plays this playlist does the service move to the previous
                // track. Otherwise only the local current index moves and the rows are redrawn,
                // and nothing starts playing. audioService cannot be null in the first branch,
                // because isPlayingThisPlaylist checks it.
                boolean playlistsEqual = isPlayingThisPlaylist();
                if (playlistsEqual) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast_1603636076_30c7c9a201.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                // Same split as prev. The local move passes AdvanceReason.MANUAL.
                boolean playlistsEqual = isPlayingThisPlaylist();
                if (playlistsEqual) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast_1603636076_30c7c9a201.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL. The
                // toast states the new mode.
                Playlist.ShuffleMode currentMode = currentShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
                // playlist the current mode counts as OFF, so a tap sets ONE_TRACK on the service
                // alone.
                Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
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
            }
        }
    }

    @Override
    public void onEpisodeClick(int adapterIndex) {
        // A negative index, such as RecyclerView's -1 for a row no longer in the list, is ignored.
        if (adapterIndex < 0) {
            return;
        }

        // The detail screen gets only the index. The playlist itself goes through the manager's
        // static setCurrentPlaylist, and the launch is wrapped in AdManager.runAfterAd.
        final Intent nextIntent = new Intent(this, Podcast_1603636076_30c7c9a201_Episode.class);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        nextIntent.putExtra("TRACK_INDEX", adapterIndex);
        Podcast_1603636076_30c7c9a201_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAfterAd(this, new IntentRunnable(this, nextIntent));
    }

    /**
     * Resolves the shuffle mode in a fixed order: the local playlist first, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the list position saved by savePlaybackState, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, and also the playlist state name and current index when
     * there is a playlist. When no row is fully visible the position is -1, which is stored as 0.
     * It is called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        edit.putString(PREF_PLAYER_STATE, playlist.state.name());
                        edit.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service holds the same playlist.
     * Callers rely on this to use audioService without a further null check.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playlistsEqual = audioService != null && playlist !=
                null && playlist.isSamePlaylist(audioService.getPlaylist());
        return playlistsEqual;
    }

    /**
     * Cache file names given to the cache service as its active file and its preloaded file. The
     * LOADED broadcast is matched against both.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    private static final String AUDIO_CACHE_PLAYLISTS_FILENAME = "Podcast_1603636076_30c7c9a201_cache.dat";

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int adapterIndex) {
        if (playlist == null || !playlist.isValidIndex(adapterIndex)) {
            return;
        }
        final AudioItem item = playlist.getItem(adapterIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            // This branch covers remote URIs that are not local files and have no cached copy.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasCachedFile(item.uri)) {
                if (downloadAllowed) {
                    CacheItem.CacheStatus status;
                    // Download is offered only when the cache status is not QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING. Download-and-play is also held back while streaming,
                    // so a STREAMING item shows only Download.
                    boolean canDownload = audioCacheService != null
                            && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(ContextMenuGroups.DOWNLOAD_AND_PLAY, adapterIndex, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(ContextMenuGroups.DOWNLOAD, adapterIndex, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered only while a download is in progress.
                if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(ContextMenuGroups.CANCEL_DOWNLOAD, adapterIndex, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus streamStatus;
                // Stream is offered for any status except STREAMING, DOWNLOADING, DOWNLOADED and
                // PLAYING, for example NONE or QUEUED.
                boolean canStream = audioCacheService != null
                        && (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(ContextMenuGroups.STREAM, adapterIndex, 0, R.string.audio_context_menu_stream);
                }
                // The playlist is known to be non-null here because of the early return at the
                // top.
                boolean playlistsEqual = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlaying = playlistsEqual && playlist.isCurrentIndex(adapterIndex);
                if (isPlaying && audioService.isPlaying()) {
                    menu.add(ContextMenuGroups.PAUSE, adapterIndex, 0, R.string.audio_context_menu_pause);
                }
                // Stop appears while this row is playing or paused, and Rewind appears if the
                // service position is past 0. For other rows, Rewind appears when the cache holds
                // a saved position above 0.
                if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(ContextMenuGroups.STOP, adapterIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(ContextMenuGroups.REWIND, adapterIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(ContextMenuGroups.REWIND, adapterIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Local or cached items are judged by the playlist's own state field instead of by
                // asking the service.
                boolean playlistsEqual = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlaying = playlistsEqual && playlist.isCurrentIndex(adapterIndex);
                AudioService.PlaybackState state = playlist.state;
                // Play is hidden only when this row is the service's current track and the state
                // is Playing.
                if (!isPlaying || (state != AudioService.PlaybackState.Playing)) {
                    menu.add(ContextMenuGroups.PLAY, adapterIndex, 0, R.string.audio_context_menu_play);
                }
                if (isPlaying) {
                    // Pause appears during Playing or Preparing, and Stop appears in any state
                    // other than Stopped.
                    if ((state == AudioService.PlaybackState.Playing || state ==
                            AudioService.PlaybackState.Preparing)) {
                        menu.add(ContextMenuGroups.PAUSE, adapterIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(ContextMenuGroups.STOP, adapterIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(ContextMenuGroups.REWIND, adapterIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(ContextMenuGroups.REWIND, adapterIndex, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when a cached file exists for the URI.
                if (item != null && audioCacheService.hasCachedFile(item.uri)) {
                    menu.add(ContextMenuGroups.DELETE_DOWNLOAD, adapterIndex, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(ContextMenuGroups.SHARE, adapterIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case ContextMenuGroups.SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(menuItemIndex);
                        if (itemToShare != null) {
                            // Share text comes from formatItemTitle, with a fallback to "listening
                            // to" plus the app name when that text is empty.
                            String track = formatItemTitle(itemToShare);
                            if (track.length() == 0) {
                                track = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(Podcast_1603636076_30c7c9a201.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast_1603636076_30c7c9a201.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case ContextMenuGroups.RINGTONE:
                // The ringtone flow goes from write-settings to storage permission to
                // setAsRingtone. When write access is missing, the settings request starts the
                // chain, and onActivityResult resumes it.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(PERMISSION_RINGTONE, menuItemIndex);
                    } else {
                        requestSettingsPermission(PERMISSION_RINGTONE, menuItemIndex);
                    }
                }
                break;
            case ContextMenuGroups.NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(PERMISSION_NOTIFICATION, menuItemIndex);
                    } else {
                        requestSettingsPermission(PERMISSION_NOTIFICATION, menuItemIndex);
                    }
                }
                break;
            case ContextMenuGroups.ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(PERMISSION_ALARM, menuItemIndex);
                    } else {
                        requestSettingsPermission(PERMISSION_ALARM, menuItemIndex);
                    }
                }
                break;
            case ContextMenuGroups.DOWNLOAD: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(menuItemIndex);
                    // Only remote, non-live items are downloaded. A bound service is called
                    // directly. Otherwise the cache service is started with a DOWNLOAD intent
                    // whose AUTOPLAY is false.
                    if (cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(cacheItem.uri, false);
                        } else {
                            Intent localIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            localIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", cacheItem.uri);
                            localIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                            startService(localIntent);
                        }
                    }
                }
                break;
            }
            case ContextMenuGroups.DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(menuItemIndex);
                    // A fresh request code keeps this PendingIntent separate from others built for
                    // other tracks. The cache service receives it along with the download request.
                    if (cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = getPlaybackPendingIntent(this, playlist, menuItemIndex, cacheItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                // use it now and ask service to put it in the cache
                                audioCacheService.download(cacheItem.uri, false, true, playIntent);
                            } else {
                                Intent localIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                localIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", cacheItem.uri);
                                localIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                                localIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", playIntent);
                                startService(localIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Podcast_1603636076_30c7c9a201.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case ContextMenuGroups.CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service. Without one the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(menuItemIndex);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            }
            case ContextMenuGroups.DELETE_DOWNLOAD: {
                // A bound service deletes the file directly. Otherwise the cache service is
                // started with a DELETE intent carrying the URI.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(menuItemIndex);
                    if (cacheItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(cacheItem.uri);
                        } else {
                            Intent localIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService
                                    .class);
                            localIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", cacheItem.uri);
                            startService(localIntent);
                        }
                    }
                }
                break;
            }
            // Play and Stream both start the row through startTrack.
            case ContextMenuGroups.PLAY:
            case ContextMenuGroups.STREAM:
                startTrack(menuItemIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case ContextMenuGroups.PAUSE: {
                // Pause and Stop act only when the chosen row is the current track of the playlist
                // the service is playing. Before sending the action they set player type 2 and
                // mark the service active.
                boolean playlistsEqual = audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlaying = playlistsEqual && playlist.isCurrentIndex(menuItemIndex);
                if (isPlaying) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case ContextMenuGroups.STOP: {
                boolean playlistsEqual = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlaying = playlistsEqual && playlist.isCurrentIndex(menuItemIndex);
                if (isPlaying) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case ContextMenuGroups.REWIND: {
                if (audioService != null && playlist != null) {
                    // A current track is rewound on the service and its saved cache position is
                    // reset to 0. Any other row only has its saved position reset. The rows are
                    // redrawn when either happened.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
                    boolean audioCache = false;
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        audioCache = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        audioCache = true;
                    }
                    if (audioCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case ContextMenuGroups.TRACK_INFO:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(menuItemIndex);
                    if (infoItem != null) {
                        // showDialog then runs onPrepareDialog for GETTING_TRACK_INFO, which
                        // starts the lookup for pendingItem.
                        pendingItem = infoItem;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Plays one row. It moves the local cursor, installs the playlist on the service and sends a
     * play intent with the index. If the cache holds a saved position for the item, that value
     * goes along as SEEK_TO. For example, a stored progress of 90000 sends SEEK_TO 90000, and a
     * stored 0 is sent too. Without a service, or without an adapter item, only the cursor moves.
     */
    private void startTrack(final int adapterIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(adapterIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = null;
        if (adapter != null) {
            playItem = adapter.getItem(adapterIndex);
        }
        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent nextIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            nextIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", adapterIndex);
            if (audioCacheService != null) {
                int startPosition = audioCacheService.getProgress(playItem.uri);
                if (startPosition >= 0) {
                    nextIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", startPosition);
                }
            }
            startService(nextIntent);
            // Clearing the cached title view makes the next setStatusText look the view up again.
            titleView = null;
            // If the service has come unbound, the play intent is also used to bind again, so
            // onServiceConnected runs once more.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(nextIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * False for a null URI and for the URI whose lookup failed last. True for anything else.
     */
    boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO:
                if (showingTrackInfo) {
                    if (infoView != null) {
                        TextView tv = (TextView) infoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                        }
                        View view = infoView.findViewById(R.id.artist_heading);
                        View line = infoView.findViewById(R.id.artist_line);
                        tv = (TextView) infoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        view = infoView.findViewById(R.id.album_heading);
                        line = infoView.findViewById(R.id.album_line);
                        tv = (TextView) infoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        view = infoView.findViewById(R.id.year_heading);
                        line = infoView.findViewById(R.id.year_line);
                        tv = (TextView) infoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        view = infoView.findViewById(R.id.shoutcast_heading);
                        line = infoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        view = infoView.findViewById(R.id.description_heading);
                        line = infoView.findViewById(R.id.description_line);
                        tv = (TextView) infoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackDescription);
                                tv.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the description text has
                                // been laid out. Before layout the ScrollView has no range to
                                // scroll into.
                                final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }

                                    });
                                }
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Starts a metadata lookup. The progress dialog stays up until a result or a failure
            // path removes it.
            case GETTING_TRACK_INFO:
                // The item is captured in a final local, so the callbacks keep their target even
                // after pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are asked for stream metadata unless the same URI failed last
                    // time. A failure records the URI in lastBadHtml and shows the dialog with
                    // empty metadata.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingItem = item;
                            InfoCallback callback = new InfoCallback() {
                                @Override
                                public void onMetadata(StreamMetadata metadata) {
                                    onMetadataLoaded(item.uri, metadata, false);
                                }
                                @Override
                                public void onError(String html, int code) {
                                    onMetadataLoaded(item.uri, null, true);
                                }
                                public void onMetadataLoaded(String streamUrl, StreamMetadata metadata, boolean notFound) {
                                    if (notFound) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, notFound ? StreamMetadata.empty() : metadata);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // a stream that failed recently is not checked again
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Files and assets get a TrackInfo lookup, and the result is handed to a
                        // TrackInfoCallback built for this activity and item.
                        final InfoCallback callback = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                new Podcast_1603636076_30c7c9a201_TrackInfoCallback(Podcast_1603636076_30c7c9a201.this, item).onTrackInfo(info);
                            }
                        };
                        boolean isAsset = item.isAsset();
                        if (isAsset) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // An asset path is the playlist folder plus the item URI. For
                                // example, folder
                                // "Podcast_1603636076_30c7c9a201/podcast_playlist_10" with
                                // "ep.mp3" opens
                                // "Podcast_1603636076_30c7c9a201/podcast_playlist_10/ep.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On an open failure the pending state is cleared. The progress
                                // dialog is removed by a post to the handler, which runs after
                                // onPrepareDialog has returned, and a toast reports the error.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO);
                                            Toast.makeText(Podcast_1603636076_30c7c9a201.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            infoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore without one, the dialog is
                    // closed and a toast reports the error.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO);
                                Toast.makeText(Podcast_1603636076_30c7c9a201.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * When the refresh item exists, its action view is expanded as the progress indicator.
     * Otherwise only progressVisible is set, and onCreateOptionsMenu shows the progress once the
     * menu exists.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one, and clears the flag so a rebuilt menu
     * does not show the progress again.
     */
    void hideProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    /**
     * Closes the progress dialog and opens the info dialog with stream details. It clears the
     * lookup state right away and does the dialog work in a post to the handler, which runs on the
     * thread that created the activity. Artist, album and year are blanked, and the description
     * comes from the item.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    String extraText = "";
                    // StreamMetadata.empty() is compared by identity. Null or none() shows only the
                    // item title.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        // no metadata
                        trackTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title, separated by two
                        // line breaks.
                        trackTitle = metadata.getSongTitle().length() > 0 ? (item.title + newLine + newLine + metadata.getSongTitle()) : item.title;
                        // A non-zero status gives the "online" text and 0 gives "offline". Then
                        // come lines for current and unique listeners, peak, maximum and bitrate.
                        extraText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        extraText += newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        extraText += newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        extraText += newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        extraText += newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackShoutcast = extraText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Keeps the text in statusText, which onSaveInstanceState saves, and also shows it in the
     * track title view when the layout has one.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Connection to the audio service. Besides the reference, it reconciles the service's playlist
     * with the activity's, starts a cache sync and resolves any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist old = audioService.getPlaylist();
                // If the service already holds a non-empty copy of the same playlist, the activity
                // adopts that instance, so index and state are shared and the adapter is pointed
                // at it. If the service's playlist is non-empty but different, neither side
                // changes. If the service has none, or an empty one, it receives the activity's
                // playlist.
                if (old != null && old.size() != 0) {
                    if (playlist.isSamePlaylist(old)) {
                        playlist = old;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(old);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Auto-play runs only after binding. An explicit track from the intent wins over
                // the default of track 0. Both are consumed once. As in setupAdapter, auto-play
                // never interrupts playback.
                startCacheSync();
                // Auto-play may start only when the service is stopped, or when it is paused on a
                // different playlist. For example, a service paused on this playlist is left as it
                // is.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        startTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        startTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so the go-to-current-track item reflects the new binding.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * An index to auto-play, taken from the launch intent. The value -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * This handler is created when the activity is constructed, so its posts run on that thread's
     * looper, which is where the dialog and toast work is done.
     */
    private final Handler handler = new Handler();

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
                    int iconRes = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(iconRes);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playlistsEqual && currentIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unmatched items, and shuffle or repeat items without a playlist, fall through to super.
        boolean matched = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    // Stop is sent only when the service is bound.
                    startService(stopIntent);
                }
                break;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    setShuffleMode(item.getItemId() == R.id.shuffle_mode_on
                            ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
                } else {
                    matched = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    matched = false;
                }
                break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    matched = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    matched = false;
                }
                break;
            case R.id.refresh: {
                // Refresh saves the scroll position and state, then asks the manager to expand the
                // playlist again. The progress indicator stays up until EXPANDED or
                // ERROR_EXPANDING arrives.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                // Opens the detail screen for the current track directly, without an ad. When
                // there is no service, no matching playlist or no index, a "no current track"
                // toast appears instead.
                String error = null;
                if (playlist != null && audioService != null) {
                    boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                    int newIndex = playlist.getCurrentIndex();
                    if (playlistsEqual && newIndex != -1) {
                        final Intent nextIntent = new Intent(this, Podcast_1603636076_30c7c9a201_Episode.class);
                        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        nextIntent.putExtra("TRACK_INDEX", newIndex);
                        Podcast_1603636076_30c7c9a201_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(nextIntent);
                    } else {
                        error = getString(R.string.no_current_track);
                    }
                } else {
                    error = getString(R.string.no_current_track);
                }
                if (error != null) {
                    Toast.makeText(Podcast_1603636076_30c7c9a201.this, error, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.share: {
                // When the service is active, the share text uses its now-playing text, skipping
                // the no_track placeholder, and appends the current item's URI. Otherwise it falls
                // back to the playlist's current item, and finally to "listening to" plus the app
                // name.
                String track = "";
                if (audioService != null && audioService.isActive()) {
                    final String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track = formatItemTitle(playlist.getCurrentItem());
                }
                if (track.length() == 0) {
                    track = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(shareIntent);
                break;
            }
            case R.id.preferences: {
                final Intent nextIntent = new Intent(this, PodcastPreferences.class);
                startActivity(nextIntent);
                break;
            }
            default: {
                matched = false;
                break;
            }
        }
        if (matched || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;

    }

    private String statusText;

    /**
     * Creates the adapter on first use, and on later calls swaps in the current playlist and
     * cache. It then restores the scroll position. If the service is already bound, pending
     * auto-play is resolved here under the same rule as onServiceConnected. If not, the flags wait
     * for the connection.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1603636076_30c7c9a201));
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
            if (autoPlayTrack >= 0) {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    startTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and nothing pending there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    startTrack(0);
                }
            }
            autoPlayPending = false;
        }

    }

    /**
     * Group ids for row context menu items. RINGTONE, NOTIFICATION and ALARM reuse the permission
     * codes 1 to 3, so one number identifies the action, the permission request and the pending
     * kind. The other groups use numbers from 4 upward.
     */
    final static class ContextMenuGroups {
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int DOWNLOAD_AND_PLAY = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int STREAM = 14;
        static final int PLAY = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int REWIND = 18;
        static final int DELETE_DOWNLOAD = 19;

        static final int RINGTONE = PERMISSION_RINGTONE;
        static final int NOTIFICATION = PERMISSION_NOTIFICATION;
        static final int ALARM = PERMISSION_ALARM;
    }

    /**
     * Background pass that brings the cache records in line with the files on disk and with the
     * service's current track. It returns true when anything changed, and onPostExecute then
     * redraws the list. The activity's fields are read directly from the worker thread.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public PlaylistCacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean listChanged = false;
            // A local copy keeps one reference for the whole pass, even if onStop clears the field
            // in the meantime.
            final AudioCacheService audioCacheService = Podcast_1603636076_30c7c9a201.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {

                // Storage and network availability are sampled once, at the start of the pass.
                boolean storageReady = StorageUtils.isAvailable();
                boolean networkReady = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // get the current track...
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();

                    for (int index = 0; index < playlistSize; index++) {
                        // Checking for cancellation on each item lets the cancel(true) from onStop
                        // end the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A record marked as downloaded whose file is missing has its flag
                                // cleared. When storage is unavailable, fileExists stays false, so
                                // every such record loses its flag in this pass.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (storageReady) {
                                        String filename = cacheItem.fileName;
                                        fileExists = audioCacheService != null && filename != null && filename.length() > 0 && new File
                                                (audioCacheService.getFilePath(filename)).exists();
                                    }
                                    if (!fileExists) {
                                        audioCacheService.setFlag(uri, false);
                                        listChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED status without the downloaded flag is fixed one
                                    // of two ways. If the file exists the flag is set, and if it
                                    // does not the status becomes NONE.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (storageReady) {
                                            String filename = cacheItem.fileName;
                                            fileExists = audioCacheService != null && filename != null && filename.length() > 0 && new File
                                                    (audioCacheService.getFilePath(filename)).exists();
                                        }
                                        if (fileExists) {
                                            audioCacheService.setFlag(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        listChanged = true;
                                    }
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Items left QUEUED are downloaded again when StorageUtils allows
                                // downloads, provided they are remote and not live streams.
                                if (networkReady && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING status on any track other than the
                                    // service's current one is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // The current track's status is set to STREAMING, PLAYING or PAUSED,
                            // following the service.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file checks run. Statuses are left as they
                    // are.
                    int playlistSize = playlist.size();
                    for (int index = 0; index < playlistSize; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (storageReady) {
                                        String filename = cacheItem.fileName;
                                        fileExists = audioCacheService != null && filename != null && filename.length() > 0 && new File
                                                (audioCacheService.getFilePath(filename)).exists();
                                    }
                                    if (!fileExists) {
                                        audioCacheService.setFlag(uri, false);
                                        listChanged = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (storageReady) {
                                            String filename = cacheItem.fileName;
                                            fileExists = audioCacheService != null && filename != null && filename.length() > 0 && new File
                                                    (audioCacheService.getFilePath(filename)).exists();
                                        }
                                        if (fileExists) {
                                            audioCacheService.setFlag(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return listChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

    }

    /**
     * Each call starts a new task and replaces the reference. It runs after the audio service
     * binds, after the cache service binds, and when the cache reports that one of its files has
     * loaded.
     */
    private void startCacheSync() {
        cacheSyncTask = new PlaylistCacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Connection to the cache service. It points the service at this activity's two cache files,
     * marks the audio service active if it plays this playlist, gives the adapter the cache and
     * starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setActiveFile(AUDIO_CACHE_FILENAME);
            audioCacheService.preloadFile(AUDIO_CACHE_PLAYLISTS_FILENAME);
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // On disconnect the adapter drops its cache, so rows stop reading from the lost
            // service.
            audioCacheBound = false;
            cacheListener = null;
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Reacts to audio service broadcasts only while the service plays this playlist. STATE_CHANGED
     * redraws the rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows the
     * message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // bail out if current playlist is not the one I'm using
            boolean rightPlaylist = isPlayingThisPlaylist();
            if (!rightPlaylist) return;

            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int type = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily, because onStop clears the field.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar == null) {
                    return;
                }
                int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                // The maximum is reset from the service duration on every position update, so a
                // new track's length takes effect on its first update.
                seekBar.setMax(audioService.getDuration());
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }

    }

    /**
     * Reacts to cache broadcasts. Status changes redraw the rows, and a DELETED URI that belongs
     * to this playlist brings a toast. LOADED for either of this activity's cache files triggers a
     * resync and a redraw, and an ERROR with a non-empty message is shown as a toast.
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
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) !=
                        -1) {
                    Toast.makeText(Podcast_1603636076_30c7c9a201.this, R.string
                            .downloaded_file_deleted, Toast
                            .LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (filename != null && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals
                        (AUDIO_CACHE_PLAYLISTS_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1603636076_30c7c9a201.this, errorMessage, Toast.LENGTH_LONG).show();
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
     * Reacts to the playlist manager's results. LOADED and EXPANDED both replace the playlist with
     * the manager's current one, keep the shuffle mode, reset repeat to OFF, reconcile with the
     * service and rebind the adapter. LOADED also saves. EXPANDED does not, because expandPlaylist
     * asked the manager to save after expanding, and EXPANDED hides the progress. NOT_LOADED
     * starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced. The new playlist is pushed to the
                // service when the service has no playlist or holds the same one as the old list.
                boolean playCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the previous playlist's shuffle mode, or else
                // the service's, carries over.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist current = Podcast_1603636076_30c7c9a201_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistOnService(Podcast_1603636076_30c7c9a201.this, playlist);
                    Podcast_1603636076_30c7c9a201.this.setupAdapter();
                    Podcast_1603636076_30c7c9a201.this.savePlaylist();
                    if (playCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast_1603636076_30c7c9a201.this.expandPlaylist();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist current = Podcast_1603636076_30c7c9a201_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistOnService(Podcast_1603636076_30c7c9a201.this, playlist);
                    Podcast_1603636076_30c7c9a201.this.setupAdapter();
                    if (playCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideProgress();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status string
                    // that is not one of the enum's names. ERROR_EXPANDING hides the progress, and
                    // other statuses do nothing.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Before API 23 no special access is needed, so the result is true. From API 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First step of the ringtone flow when write-settings access is missing. It stores the kind
     * and index, explains the need in a dialog, and on OK opens the system screen for this
     * package. The outcome comes back to onActivityResult under REQUEST_CODE_ASK_WRITE_SETTINGS.
     * Cancelling clears the pending pair.
     */
    private void requestSettingsPermission(final int pendingType, int pendingAction) {
        pendingPermissionTrack = pendingType;
        pendingPermissionType = pendingAction;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                        startActivityForResult(intent, REQUEST_CODE_ASK_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionTrack = -1;
                        pendingPermissionType = -1;
                }
            }
        };
        showPermissionDialog(msg, listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                pendingPermissionTrack = -1;
                pendingPermissionType = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionTrack != -1 && pendingPermissionType != -1) {
                        requestStoragePermissionAndSave(pendingPermissionTrack, pendingPermissionType);
                    }
                } else {
                    pendingPermissionTrack = -1;
                    pendingPermissionType = -1;
                }
                break;
            default:
                // do nothing
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionTrack = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                final View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_INFO_SCROLL_Y, infoScrollY);
                }
            }
        }
        outState.putString(KEY_INFO_TEXT_TITLE, trackTitle);
        outState.putString(KEY_INFO_TEXT_ALBUM, trackAlbum);
        outState.putString(KEY_INFO_TEXT_ARTIST, trackArtist);
        outState.putString(KEY_INFO_TEXT_YEAR, trackYear);
        outState.putString(KEY_INFO_TEXT_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_INFO_TEXT_DESCRIPTION, trackDescription);
        outState.putBoolean(KEY_START_PROGRESS, progressVisible);
        outState.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(KEY_EXPANDING_PLAYLIST, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds the audio service with a START intent; it is only bound here, not started. The
        // cache service is both started and bound, and a started service keeps running after
        // unbinding. If the cache is already bound, it is just pointed at this activity's files
        // again.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setActiveFile(AUDIO_CACHE_FILENAME);
                audioCacheService.preloadFile(AUDIO_CACHE_PLAYLISTS_FILENAME);
            }
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start registers exactly once. localBroadcastManager is
        // obtained in onCreate.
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
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static setCurrentPlaylist before starting the
     * SAVE intent, so the manager saves this activity's list to the saved-playlist file.
     */
    private void savePlaylist() {
        Intent localIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201.PlaylistManager.action.SAVE", null, this, Podcast_1603636076_30c7c9a201_PlaylistManager.class);
        localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
        Podcast_1603636076_30c7c9a201_PlaylistManager.setCurrentPlaylist(playlist);
        startService(localIntent);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast_1603636076_30c7c9a201_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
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


        titleView = null;
        seekBar = null;

        hideProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position and playback state are saved each time the activity leaves the
        // foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603636076_30c7c9a201_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Returns "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to expand the track resources into a playlist. It first publishes a
     * builder-made playlist that carries only the folder, the MANUAL source, the current shuffle
     * mode, repeat OFF and the detail activity class. The resource array ids, the file name and
     * the save-after-expanding flag travel as extras, and the progress indicator is shown until
     * EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1603636076_30c7c9a201_PlaylistManager.class);
        Playlist.PlaylistBuilder builder2 = new Playlist.PlaylistBuilder(this);
        builder2.folder = "Podcast_1603636076_30c7c9a201/podcast_playlist_10";
        builder2.source = Playlist.PlaylistSource.MANUAL;
        builder2.shuffleMode = currentShuffleMode();
        builder2.repeatMode = Playlist.RepeatMode.OFF;
        builder2.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201_Episode";
        Podcast_1603636076_30c7c9a201_PlaylistManager.setCurrentPlaylist(builder2.build());

        localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID", R.array
                .Podcast_1603636076_30c7c9a201_track_files);
        localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID", R.array
                .Podcast_1603636076_30c7c9a201_track_titles);
        localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Podcast_1603636076_30c7c9a201_track_descriptions);
        localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
                .Podcast_1603636076_30c7c9a201_track_types);

        localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
        localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        showProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603636076_30c7c9a201_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getCategoryId(this);
        }
        boolean shoutcastVisible = false;
        // A restored pending lookup counts like an open info dialog. That sets the load's maximum
        // age to 0 below.
        if (savedInstanceState != null) {
            shoutcastVisible = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = shoutcastVisible;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                shoutcastVisible = true;
            }
            trackTitle = savedInstanceState.getString(KEY_INFO_TEXT_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_INFO_TEXT_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_INFO_TEXT_ARTIST);
            trackYear = savedInstanceState.getString(KEY_INFO_TEXT_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_INFO_TEXT_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_INFO_TEXT_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(KEY_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressVisible = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDING_PLAYLIST);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Default auto-play applies only to a fresh launch that is not from a notification. For
        // example, after a rotation savedInstanceState is non-null, so no track starts.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!Podcast_1603636076_30c7c9a201_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603636076_30c7c9a201_track_types,
                    R.array.Podcast_1603636076_30c7c9a201_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 86400000 ms (24 hours) goes to the LOAD request when no info
                // dialog is open or pending, and 0 when one is.
                long maxAgeMillis = !showingTrackInfo && !shoutcastVisible ? 86400000L : 0L;
                Intent localIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201.PlaylistManager.action.LOAD", null, this, Podcast_1603636076_30c7c9a201_PlaylistManager.class);
                localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
                localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(localIntent);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays, and the adapter is set up without waiting for a broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast_1603636076_30c7c9a201/podcast_playlist_10";
                builder = builder.fromResources(this, R.array.Podcast_1603636076_30c7c9a201_track_files,
                        R.array.Podcast_1603636076_30c7c9a201_track_titles, R.array
                                .Podcast_1603636076_30c7c9a201_track_descriptions, R.array
                                .Podcast_1603636076_30c7c9a201_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;

                builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201_Episode";
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // The manager is already loading, so the result will arrive through
            // PlaylistManagerReceiver. A fresh instance only recomputes the expandable and refresh
            // flags, and shows the progress if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1603636076_30c7c9a201_track_types,
                        R.array.Podcast_1603636076_30c7c9a201_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1603636076_30c7c9a201_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Stores the current display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO);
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
     * Last step of the ringtone flow. It requires mounted external storage, a playlist and a valid
     * index, and an item that is not a live stream. The ringtone type also requires a device with
     * a phone radio. When all checks pass, SetRingtoneService is started with the item, the
     * playlist folder and the type, and each failed check shows its own toast.
     */
    private void setAsRingtone(final int selectedIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem appendItem = null;
                if (playlist.isValidIndex(selectedIndex)) {
                    appendItem = playlist.getItem(selectedIndex);
                }
                if (appendItem != null) {
                    if (appendItem.type.isLiveStream()) {
                        Toast.makeText(Podcast_1603636076_30c7c9a201.this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast_1603636076_30c7c9a201.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", appendItem);
                        serviceIntent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(Podcast_1603636076_30c7c9a201.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast_1603636076_30c7c9a201.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast_1603636076_30c7c9a201.this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other value. This class only ever passes the three types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Returns true when no TelephonyManager is available, and false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable() {
        boolean isPhoneCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            isPhoneCapable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhoneCapable;
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED. Read-only mounts and every other
     * state count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

}
