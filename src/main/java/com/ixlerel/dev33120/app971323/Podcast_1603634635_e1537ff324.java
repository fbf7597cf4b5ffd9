/*
 * Podcast episode list screen that plays episodes through AudioService and tracks downloads
 * through AudioCacheService, binding to both in onStart and releasing both in onStop. The playlist
 * is either built directly from string-array resources in onCreate or, when expandable, obtained
 * from the PlaylistManager service, whose LOADED and EXPANDED broadcasts replace this.playlist,
 * reconcile it with the service's current track and redraw the list. Playback commands go to the
 * audio service as startService intents, and the service's local broadcasts drive the list, seek
 * bar and title only while it plays this playlist. CacheRefreshTask runs in the background after
 * each bind or cache load to match every row's cache status with the files on storage and with the
 * service's playback state. Row context menus encode the action as the menu group id and the
 * playlist position as the item id, and onContextItemSelected decodes both.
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
import java.util.ArrayList;

/**
 * Implements the click and context-menu listener interfaces itself; refreshList passes the
 * activity to the PlaylistAdapter constructor so row taps and long-presses come back to
 * onEpisodeClick and onCreateItemContextMenu.
 */
public class Podcast_1603634635_e1537ff324
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so it is shared by every instance; when false, onCreateItemContextMenu omits the
     * download and download-and-play entries but still offers cancel, stream and rewind.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * Static checker used only by isParentReachable, which passes the "material" tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle, such as an error message from the audio service; it is
     * saved under "StatusText" and shown again by onCreate after recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it stays non-null after
     * onServiceDisconnected and after unbinding in onStop; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound is set once the connection callback arrives; binding is set when bindService is issued
     * so onStart does not bind twice while a connection is pending. onStop clears both together.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Taken from the binder in cacheConnection and set back to null in onStop; CacheRefreshTask
     * reads it from a background thread.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds only the most recently started refresh; startCacheRefresh replaces the reference on
     * every call, and onStop cancels whichever task it points to.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads the scroll view inside it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved under "TrackInfoScrollY" and reapplied after
     * the dialog is laid out; every new track-info display resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the six sections of the track-info dialog; an empty or null value hides the
     * matching heading, divider and text in onPrepareDialog. All of them survive recreation
     * through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the moment dialog 3 is requested until
     * a result or failure arrives, and while non-null it is saved under "GettingTrackInfo" so a
     * fetch can be detected after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI by isNewHtml; a stream whose URI equals this value is
     * shown without fetching metadata. Declared volatile and persisted under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that PlaylistManager must load or expand
     * rather than one built directly from resources; it also decides whether onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch (no saved state) that did not come from a notification; the
     * first auto-play attempt in refreshList or onServiceConnected clears it whether or not
     * playback starts.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while the framework retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Its adapter is always a PlaylistAdapter once refreshList has run, and several handlers cast
     * it to that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; null until onCreateOptionsMenu runs with refreshActionNeeded, and
     * null whenever the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * animation when it sees this flag, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; set whenever the playlist is
     * expandable and persisted under "NeedRefreshAction".
     */
    private boolean refreshActionNeeded;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel clear
     * it, and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheData;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Primary toolbar colour reported by the base class; -1 reports are ignored.
     */
    private int toolbarSwatch;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppUtils.getCategoryId, and the result
     * is passed to AppUtils.getAppName for share text.
     */
    int accentColor = -1;
    /**
     * Ringtone request held while permission dialogs are open; -1 in either field means none. The
     * type values 1, 2 and 3 double as permission request codes and map to sound types 1, 2 and 4.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode and setShuffleMode, so rapid toggling replaces the text of
     * the visible toast instead of queuing new ones.
     */
    private Toast toast = null;
    private int swatchColorPrimary = -536870913;
    private int swatchColorSecondary = -536870913;
    /**
     * Flags for the audio-service binding; see the cache pair above for how bound and binding
     * differ.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * The three sound flags stay false here, so the ringtone, notification and alarm context
     * actions do nothing, while shareEnabled lets the share entry appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action entirely.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility phase of the current-time text, flipped on every timeBlinker tick.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from task callbacks touch dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track requested through the "AutoPlayTrack" intent extra, -1 when none; it takes precedence
     * over autoPlayOnStart and is reset to -1 after one attempt.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives the AudioService instance and reconciles this screen's playlist with whatever the
     * service already holds before any auto-play decision.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the service object directly,
            // so calls below are plain method calls on the same process's service.
            Podcast_1603634635_e1537ff324.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Podcast_1603634635_e1537ff324.this.audioServiceBound = true;
            Podcast_1603634635_e1537ff324.hasPlayerControls();
            // Three cases: the service holds a non-empty equivalent playlist (adopt its instance
            // so its current index and state show in the list), a non-empty different playlist
            // (leave it alone), or none or an empty one (hand over this.playlist).
            if (Podcast_1603634635_e1537ff324.this.playlist != null && Podcast_1603634635_e1537ff324.this.audioService != null) {
                Playlist servicePlaylist = Podcast_1603634635_e1537ff324.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast_1603634635_e1537ff324.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Replacing the local list with the service's object means later index
                        // changes made by the service are visible to the adapter without copying.
                        Podcast_1603634635_e1537ff324.this.playlist = servicePlaylist;
                        Podcast_1603634635_e1537ff324.this.audioService.playerType = 2;
                        Podcast_1603634635_e1537ff324.this.audioService.setActive(Podcast_1603634635_e1537ff324.isCacheEnabled());
                        Podcast_1603634635_e1537ff324.isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1603634635_e1537ff324.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty service gets this screen's list, marked with player type 2 as in
                    // every other hand-over in this class.
                    Podcast_1603634635_e1537ff324.this.audioService.setPlaylist(Podcast_1603634635_e1537ff324.this.playlist);
                    Podcast_1603634635_e1537ff324.this.audioService.playerType = 2;
                    Podcast_1603634635_e1537ff324.this.audioService.setActive(Podcast_1603634635_e1537ff324.isCacheEnabled());
                }
                Podcast_1603634635_e1537ff324.isCacheEnabled();
                // Run after the playlist is settled so the task sees the final list and the
                // service's current item when it assigns PLAYING, STREAMING or PAUSED statuses.
                Podcast_1603634635_e1537ff324.this.startCacheRefresh();
                // As in refreshList, auto-play runs only when the service is stopped, or paused on
                // a different playlist.
                boolean can_auto_play = Podcast_1603634635_e1537ff324.this.audioService.isStopped()
                        || Podcast_1603634635_e1537ff324.this.audioService.isPaused()
                        && !Podcast_1603634635_e1537ff324.this.playlist.isSamePlaylist(Podcast_1603634635_e1537ff324.this.audioService.getPlaylist());
                // Both auto-play flags are cleared whether or not can_auto_play allowed playback,
                // so a later rebind does not start the track again.
                if (Podcast_1603634635_e1537ff324.this.autoPlayIndex >= 0) {
                    if (can_auto_play) {
                        Podcast_1603634635_e1537ff324.this.playTrackAt(Podcast_1603634635_e1537ff324.this.autoPlayIndex);
                    }
                    Podcast_1603634635_e1537ff324.this.autoPlayIndex = -1;
                    Podcast_1603634635_e1537ff324.this.autoPlayOnStart = false;
                } else if (Podcast_1603634635_e1537ff324.this.autoPlayOnStart) {
                    if (can_auto_play) {
                        Podcast_1603634635_e1537ff324.this.playTrackAt(0);
                    }
                    Podcast_1603634635_e1537ff324.this.autoPlayOnStart = false;
                }
            }
            // Rebuilds the options menu so goto_current_track is shown or hidden based on the
            // newly connected service.
            Podcast_1603634635_e1537ff324.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps pointing to the old instance, and
            // audioServiceBinding stays as it was.
            Podcast_1603634635_e1537ff324.this.audioServiceBound = false;
        }
    };

    /**
     * Receives the cache service, selects its cache files and gives it to the adapter so rows can
     * show download status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Podcast_1603634635_e1537ff324.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Podcast_1603634635_e1537ff324.this.cacheServiceBound = true;
            // Selects the shared cache file and preloads this screen's own file;
            // AudioCacheServiceReceiver reacts to LOADED broadcasts only for these two file names.
            Podcast_1603634635_e1537ff324.this.cacheService.setActiveFile("audio_cache.dat");
            Podcast_1603634635_e1537ff324.this.cacheService.preloadFile("Podcast_1603634635_e1537ff324_cache.dat");
            Podcast_1603634635_e1537ff324.isCacheEnabled();
            // When the service is already playing an equivalent playlist, the service is marked
            // active once the cache is available.
            if (Podcast_1603634635_e1537ff324.this.audioService != null && Podcast_1603634635_e1537ff324.this.playlist != null
                    && Podcast_1603634635_e1537ff324.this.playlist.isSamePlaylist(Podcast_1603634635_e1537ff324.this.audioService.getPlaylist())) {
                Podcast_1603634635_e1537ff324.this.audioService.setActive(true);
            }
            // The adapter needs the cache to draw each row's download and progress state.
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1603634635_e1537ff324.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(Podcast_1603634635_e1537ff324.this.cacheService);
            }
            // A refresh here covers the case where the cache connects after the audio service,
            // when the earlier refresh saw no cache and returned false without changes.
            Podcast_1603634635_e1537ff324.this.startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Podcast_1603634635_e1537ff324.this.cacheServiceBound = false;
            // The snapshot and the adapter's cache are dropped together so no row reads a
            // disconnected service.
            Podcast_1603634635_e1537ff324.this.cacheData = null;
            Podcast_1603634635_e1537ff324.isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1603634635_e1537ff324.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible; INVISIBLE keeps the
     * view's space so the layout does not shift.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1603634635_e1537ff324.this.currentTimeView != null) {
                TextView textView = Podcast_1603634635_e1537ff324.this.currentTimeView;
                // 0 is View.VISIBLE and 4 is View.INVISIBLE. Starting with timeVisible false, the
                // first tick hides the text and sets the flag true, and the next tick shows it and
                // sets the flag false.
                int n = Podcast_1603634635_e1537ff324.this.timeVisible ? 0 : 4;
                textView.setVisibility(n);
                Podcast_1603634635_e1537ff324.this.timeVisible = !Podcast_1603634635_e1537ff324.this.timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service and reposts itself once a second while
     * the service plays; when playback stops, the chain ends after one final update.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1603634635_e1537ff324.this.audioService != null) {
                if (Podcast_1603634635_e1537ff324.this.seekBar != null) {
                    int pos = Podcast_1603634635_e1537ff324.this.audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is available, so the time text
                    // shows 0:00 instead of a formatted negative value.
                    if (pos != -1) {
                        Podcast_1603634635_e1537ff324.this.seekBar.setProgress(pos);
                        Podcast_1603634635_e1537ff324.this.setCurrentTimeText(Podcast_1603634635_e1537ff324.formatTime(pos));
                    } else {
                        // ProgressBar clamps progress to its range, so -1 shows as an empty bar.
                        Podcast_1603634635_e1537ff324.this.seekBar.setProgress(pos);
                        Podcast_1603634635_e1537ff324.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast_1603634635_e1537ff324.this.audioService.isPlaying()) {
                        // Posting on the seek bar ties the next tick to that view's handler; it is
                        // not reposted when the seek bar is null.
                        Podcast_1603634635_e1537ff324.this.seekBar.postDelayed(Podcast_1603634635_e1537ff324.this.timeUpdater, 1000L);
                    }
                    return;
                }
                Podcast_1603634635_e1537ff324.hasPlayerControls();
            }
        }
    };

    /**
     * Play request wrapped for later delivery, used as the auto-play action of a download. requestCode
     * is the PendingIntent request code. With flags 0, asking for a PendingIntent equal to an
     * existing one under the same code returns the existing one with its old extras, so each
     * caller passes a fresh code.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        // Builds the same play intent used for all auto-play requests and wraps it for the
        // service, to be fired later by the cache service after a download.
        Intent intent = Podcast_1603634635_e1537ff324.buildPlayIntent(context, playlist, trackIndex, trackTitle);
        // Flags 0 means FLAG_UPDATE_CURRENT is not set, which is why callers must supply a fresh
        // request code as the javadoc explains.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Play intent for AudioService carrying track index, player type 2, optional playlist id and
     * title, the PlaylistManager action prefix, and a nested PendingIntent that loads this
     * screen's saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        // Without a playlist the id extra is omitted, and the receiver has only the nested load
        // intent to identify the list.
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1603634635_e1537ff324_PlaylistManager.getActionPrefix());
        // Null or empty titles are left out rather than sent as empty strings.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", trackTitle);
        }
        // The nested intent asks PlaylistManager to load the same JSON file that savePlaylist
        // writes, so the receiver of the play intent has a way to obtain the playlist from
        // storage.
        Intent loadIntent = Podcast_1603634635_e1537ff324_PlaylistManager.createLoadIntent(context, "Podcast_1603634635_e1537ff324_playlist.json");
        // Each call takes a new code from RequestCodes.next, so an earlier load PendingIntent with
        // the same intent is not returned in place of this one.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the share line "title (artist, album, date) uri" wrapped in the listening_to string.
     * For title "Ep 1", no artist, album "S1" and a date, the text is "Ep 1 (S1, <abbreviated
     * date>) <uri>"; with no metadata it is "Ep 1 <uri>". With no title only the URI is used, and
     * a null item gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String string_value = "";
        if (item != null) {
            String title = item.title;
            // A non-empty title is required for the parenthesised form; otherwise the URI alone is
            // used.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Only the parts present are joined, separated by ", "; the parenthesis is added
                // only when at least one of artist, album or date exists.
                if (hasArtist || hasAlbum || hasDate) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasDate) {
                            // Dates go through DateParser and are formatted with FORMAT_SHOW_DATE
                            // and FORMAT_ABBREV_ALL, giving a short localised date without time.
                            text += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasDate) {
                            text += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        text += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = text + ")";
                }
                // A space separates the decorated title from the URI.
                string_value = (title.length() > 0 ? title + " " : title) + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                string_value = item.uri;
            }
        }
        // The assembled text fills the argument of the listening_to resource string.
        return this.getString(R.string.listening_to, string_value);
    }

    /**
     * Called from info callbacks, possibly off the main thread. The fetch bookkeeping is cleared
     * first, then the dialog work is posted to the UI handler: remove the progress dialog, fill
     * the fields, reset scroll and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast_1603634635_e1537ff324.this.removeDialog(3);
                    Podcast_1603634635_e1537ff324.this.applyTrackInfo(item, streamMetadata);
                    Podcast_1603634635_e1537ff324.this.trackInfoScrollY = 0;
                    Podcast_1603634635_e1537ff324.this.showingTrackInfo = true;
                    Podcast_1603634635_e1537ff324.this.showDialog(2);
                    Podcast_1603634635_e1537ff324.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream metadata. Metadata is compared
     * with StreamMetadata.empty() by reference, so only that shared empty instance counts as
     * absent.
     */
    private void applyTrackInfo(AudioItem item, StreamMetadata streamMetadata) {
        String serv_info;
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String spacer = System.getProperty("line.separator");
            // With a non-empty song title the heading becomes the item title, a blank line and
            // then the song title; the line separator is the platform's.
            this.trackInfoTitle = streamMetadata.getSongTitle().length() > 0
                    ? item.title + spacer + spacer + streamMetadata.getSongTitle() : item.title;
            // Server block: online when status is non-zero, then current/unique listeners, peak,
            // maximum and bitrate, one per line.
            serv_info = this.getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + spacer + this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners)
                    + spacer + this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)
                    + spacer + this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)
                    + spacer + this.getString(R.string.metadata_bitrate, streamMetadata.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            serv_info = "";
        }
        this.trackInfoShoutcast = serv_info;
        // Artist, album and year are blanked so their sections are hidden; only title, server info
        // and the item's description are shown for this path.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Name reported to analytics, taken from the activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1603634635_e1537ff324_activity_title);
    }

    /**
     * Fixed analytics category for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * False leaves window colouring to the theme.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activities are listed in a resource array, read by the base class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stores the request, then either sets the sound at once when storage permission is granted or
     * asks for it. When asking, the stored type and position let the permission callbacks finish
     * the job.
     */
    private void setSoundWithPermission(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        // WRITE_EXTERNAL_STORAGE is checked even though write-settings access was checked by the
        // caller; both are needed before SetRingtoneService is started.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the user declined before, an explanation dialog comes first and the system
            // request is made only if OK is pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; the negative button (-2)
                            // falls to default and drops the pending request.
                            case -1: {
                                // The request code is the pending type (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Podcast_1603634635_e1537ff324.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast_1603634635_e1537ff324.this.pendingType);
                                break;
                            }
                            default: {
                                Podcast_1603634635_e1537ff324.this.pendingType = -1;
                                Podcast_1603634635_e1537ff324.this.pendingPosition = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1603634635_e1537ff324.this.pendingType = -1;
                        Podcast_1603634635_e1537ff324.this.pendingPosition = -1;
                    }
                });
            } else {
                // No explanation needed, so the system dialog is shown directly with the type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
            // Pending values stay set here because the permission result still needs them.
            return;
        }
        // Type 3 (alarm request) becomes sound type 4; getSoundTypeName throws for 3, so this
        // mapping must be kept.
        switch (type) {
            case 1: {
                this.setItemAsSound(position, 1);
                break;
            }
            case 2: {
                this.setItemAsSound(position, 2);
                break;
            }
            case 3: {
                this.setItemAsSound(position, 4);
                break;
            }
        }
        // Cleared after a direct success so a later permission callback does not repeat the
        // action.
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * The same listener receives both buttons and tells them apart by the which argument; a
     * back-press or outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * True for a non-null value that differs from lastBadHtml. With lastBadHtml null every
     * non-null URI counts as new, and a null URI never does.
     */
    boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * False for a missing cache, a null or empty file name, or when the file at the cache's path
     * is absent; only a real file on disk counts.
     */
    private boolean cachedFileExists(AudioCacheService cache, String fileName) {
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Fixed feature switch that returns false.
     */
    private static boolean hasPlayerControls() {
        return false;
    }

    /**
     * Fixed feature switch that returns false.
     */
    private static boolean showsNowPlayingText() {
        return false;
    }

    /**
     * Fixed feature switch that returns true.
     */
    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Fixed feature switch that returns false.
     */
    private static boolean hasPlaylistLoadListener() {
        return false;
    }

    /**
     * Repeat mode applied to every loaded or expanded playlist; returns OFF.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Converts milliseconds to the text used for the time display, for example the value shown
     * while playing.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.formatMillis(millis);
    }

    /**
     * The view is looked up once and kept; a layout without R.id.time_current silently skips the
     * update.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * An AsyncTask instance can execute only once, so each refresh needs a new task; on API 11 and
     * later execute() queues tasks on the default serial executor, so overlapping refreshes run
     * one after another.
     */
    private void startCacheRefresh() {
        this.cacheRefreshTask = new CacheRefreshTask();
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.execute(new Void[0]);
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track and state
     * when the service is playing an equivalent list.
     */
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens while the service is unbound or no list is given.
        if (this.audioService != null && newPlaylist != null) {
            Playlist activePlaylist = this.audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this.playlist itself, no index mapping is needed
                // and only the state is copied.
                if (!activePlaylist.equals((Object) this.playlist)) {
                    // A service playing some other playlist is left alone, and the new list is not
                    // handed over.
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The active index is carried over unchanged when the active list's item there
                    // matches the service's current item; otherwise the current item is searched
                    // in the new list by item and then by URI. Example: active index -1 and
                    // service item URI found at position 5 of the new list gives index 5.
                    int active_index = activePlaylist.getCurrentIndex();
                    if (active_index == -1 || !AudioItem.areSame(activePlaylist.getItem(active_index), this.audioService.getCurrentItem())) {
                        AudioItem activeItem = this.audioService.getCurrentItem();
                        if (activeItem != null) {
                            active_index = newPlaylist.indexOf(activeItem);
                            if (active_index == -1) {
                                active_index = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            active_index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1 when the item is
                    // gone, leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(active_index)) {
                        newPlaylist.setCurrentIndex(active_index);
                    }
                }
                // Copies the service's playback state so the adapter and the context menu see
                // Playing, Paused and so on.
                newPlaylist.state = this.audioService.getPlaybackState();
            }
            // Reached directly when the service had no playlist, so an idle service is always
            // given the new list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Request 50 is the write-settings screen opened by setSoundWithWriteSettings; on return, a
     * granted permission resumes the pending sound request, which may still ask for storage
     * permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingPosition != -1) {
                    this.setSoundWithPermission(this.pendingType, this.pendingPosition);
                }
            } else {
                // Denial drops the pending request so later permission callbacks do nothing with
                // it.
                this.pendingType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons; every command goes to the audio service as an intent so the
     * service, not this screen, owns playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service first and sends its current index, or 0
            // without a playlist.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    Podcast_1603634635_e1537ff324.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing another list, previous and next only move this
                // list's highlight and redraw; nothing starts playing.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, and SEQUENTIAL switches
                // to SHUFFLE, each with a toast.
                if (this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode new_mode = Playlist.ShuffleMode.SHUFFLE;
                    this.setShuffleMode(new_mode, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode new_mode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.setShuffleMode(new_mode, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
                // mode is read as OFF, so a tap sets ONE_TRACK on the service only.
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads auto-play extras, and either
     * requests the playlist from PlaylistManager or builds it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts from the services are registered through this manager in onStart.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1603634635_e1537ff324_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list view must be configured before refreshList, which may run later in this method.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the colour as unresolved; it is resolved once and kept.
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getCategoryId(this);
        }

        // True when the saved state shows a track-info fetch was pending, which makes the playlist
        // load below ask for a fresh file.
        boolean loading_jack = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                loading_jack = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved status, such as an error message, is shown again at once.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when the launching intent does not request a specific track.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Recreation and notification launches never auto-play, so returning to the screen does
        // not restart playback.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When PlaylistManager is not already loading, this screen starts the load or builds the
        // list itself; otherwise it waits for the manager's broadcast.
        if (!Podcast_1603634635_e1537ff324_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track type and file resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603634635_e1537ff324_track_types, R.array.Podcast_1603634635_e1537ff324_track_files);
            if (this.playlistExpandable) {
                this.refreshActionNeeded = true;
                // 86400000 ms is 24 hours, the accepted age of the saved playlist file.
                long max_file_age_millis = 86400000L;
                // While the track-info dialog is shown or a fetch is pending, the maximum age is
                // passed as 0 instead.
                if (this.showingTrackInfo || loading_jack) {
                    max_file_age_millis = 0L;
                }
                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
                // handled by PlaylistManagerReceiver.
                Intent load_list_intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324.PlaylistManager.action.LOAD", null, this, Podcast_1603634635_e1537ff324_PlaylistManager.class);
                load_list_intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1603634635_e1537ff324_playlist.json");
                load_list_intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", max_file_age_millis);
                this.startService(load_list_intent);
            } else {
                // Non-expandable lists come straight from the four resource arrays; the id,
                // source, repeat mode and episode activity match the builder in expandPlaylist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast_1603634635_e1537ff324/podcast_playlist_38";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Podcast_1603634635_e1537ff324_track_files, R.array.Podcast_1603634635_e1537ff324_track_titles, R.array.Podcast_1603634635_e1537ff324_track_descriptions, R.array.Podcast_1603634635_e1537ff324_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                // At this point playlist is still null, so the order comes from the service if
                // bound, else SEQUENTIAL.
                playlistBuilder.shuffleMode = this.getPlaybackOrder();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324_Episode";
                this.playlist = playlistBuilder.build();
                // The service is usually not bound yet here, so any auto-play waits for
                // onServiceConnected.
                this.refreshList();
            }
        } else {
            // A load already in progress after recreation keeps the saved flags; a first start
            // recomputes expandability and the refresh action from the resources.
            if (savedInstanceState == null) {
                this.refreshActionNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603634635_e1537ff324_track_types, R.array.Podcast_1603634635_e1537ff324_track_files);
            }
            // The spinner is deferred through startProgressWhenReady because the options menu has
            // not been created yet.
            if (Podcast_1603634635_e1537ff324_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: 2 shows track info and 3 is the cancellable progress dialog shown while
     * info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
            // dialog is shown.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo so the dialog is not shown again after
                // recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Podcast_1603634635_e1537ff324.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1603634635_e1537ff324.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // Indeterminate progress shown while an info task runs; onPrepareDialog starts the
            // task.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling interrupts the task and removes the dialog, so the cached instance is
                // dropped and the next request rebuilds it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Podcast_1603634635_e1537ff324.this.trackInfoTask != null) {
                            Podcast_1603634635_e1537ff324.this.trackInfoTask.cancel(true);
                            Podcast_1603634635_e1537ff324.this.trackInfoTask = null;
                            Podcast_1603634635_e1537ff324.this.trackInfoItem = null;
                            Podcast_1603634635_e1537ff324.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            // Other ids fall through to the base class.
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the list menu, shows share as an action icon when enabled, and keeps the refresh
     * item only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When share is hidden the item is removed outright instead of being made invisible.
        if (this.shareMenuVisible) {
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
        // A spinner requested before the menu existed is started now that the refresh item is
        // available.
        if (this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshAnimation clears the deferred flag once the item exists.
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base overload also receives the inflater; the trailing true is passed through
        // unchanged.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        // Cleared only here, so audioService stays set between onStop and onDestroy.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions; items that need a playlist report unhandled without one, so the base class
     * sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track only when the service plays
            // this list and an index is set; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentTrackIndex = this.playlist.getCurrentIndex();
                    if (isPlayingThisPlaylist && currentTrackIndex != -1) {
                        // CLEAR_TOP reuses an episode screen already in the task instead of
                        // stacking another.
                        Intent intent = new Intent(this, Podcast_1603634635_e1537ff324_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        // The episode screen gets the list through PlaylistManager's static
                        // holder, not through the intent.
                        Podcast_1603634635_e1537ff324_PlaylistManager.setLoadedPlaylist(this.playlist);
                        this.startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Menu shuffle and repeat choices pass a null message, so unlike the on-screen buttons
            // they show no toast.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode new_mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.setShuffleMode(new_mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode new_mode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.setShuffleMode(new_mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Stop is reported handled even without a bound service.
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(service);
                }
                handled = true;
                break;
            }
            // Share text: the service's now-playing text plus the current URI when the service is
            // active, else the local current item, else the app name.
            case R.id.share: {
                String title = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        title = this.getString(R.string.listening_to, nowPlaying);
                    }
                    // The URI is appended even when no title text was found.
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // Nothing found gives "listening to" plus the app name.
                if (title.length() == 0) {
                    title = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }
                Intent sharingIntent = new Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", title);
                this.startActivity(sharingIntent);
                handled = true;
                break;
            }
            // Opens the podcast preferences screen.
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Saves the scroll position and state before expanding, since expansion replaces the
            // playlist when its broadcast arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Podcast_1603634635_e1537ff324.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
                break;
        }
        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Persists scroll position and playback state each time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Clearing retainingInstance after saving means only a retain request made later sets it
        // again.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Refreshes a managed dialog each time it is shown; for dialog 3 this is also where the info
     * fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 reads only the trackInfo fields, so it shows restored values after recreation.
        if (id == 2) {
            // Fields are filled only while the dialog is meant to be visible and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View headingView;
                View lineView;
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String use_title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    textView.setText(use_title);
                }
                // Artist, album, year, server info and description each toggle a heading, divider
                // and text together; GONE collapses the empty ones so no gap remains.
                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog's views are laid out; a
                        // scroll before layout would have no content height to use.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast_1603634635_e1537ff324.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch matching the item kind: stream metadata for live streams, asset
            // info for bundled files, URL info otherwise; with no item the progress dialog is
            // simply removed.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams are fetched only when their URI is new per isNewHtml; otherwise
                // they are shown at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        InfoCallback callback = new InfoCallback() {
                            @Override
                            public final void onMetadata(StreamMetadata metadata) {
                                Podcast_1603634635_e1537ff324.this.showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Skipping the fetch still goes through showTrackInfo so the progress dialog
                    // is removed and dialog 2 opens.
                    this.showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                // Non-live items use one callback for both the asset and URL paths.
                this.trackInfoItem = item;
                InfoCallback callback = new InfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        // A null info produces null values, which the posted runnable treats as a
                        // failure and shows the item's own title and description instead.
                        final ArrayList values = info == null ? null : new ArrayList(java.util.Arrays.asList(info.title, info.artist, info.album, info.year, "", item.description));
                        Podcast_1603634635_e1537ff324.this.trackInfoTask = null;
                        Podcast_1603634635_e1537ff324.this.trackInfoItem = null;
                        // Results may arrive off the UI thread, so dialog changes are posted to
                        // the handler.
                        if (Podcast_1603634635_e1537ff324.this.handler != null) {
                            Podcast_1603634635_e1537ff324.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast_1603634635_e1537ff324.this.removeDialog(3);
                                    // values: title, artist, album, year, duration, description
                                    if (values != null && values.size() == 6) {
                                        String use_title = values.get(0) != null ? (String) values.get(0) : "";
                                        Podcast_1603634635_e1537ff324.this.trackInfoTitle = use_title.length() > 0 ? use_title : item.title;
                                        Podcast_1603634635_e1537ff324.this.trackInfoArtist = values.get(1) != null ? (String) values.get(1) : "";
                                        Podcast_1603634635_e1537ff324.this.trackInfoAlbum = values.get(2) != null ? (String) values.get(2) : "";
                                        Podcast_1603634635_e1537ff324.this.trackInfoYear = values.get(3) != null ? (String) values.get(3) : "";
                                        Podcast_1603634635_e1537ff324.this.trackInfoDescription = values.get(5) != null ? (String) values.get(5) : "";
                                        Podcast_1603634635_e1537ff324.this.trackInfoShoutcast = "";
                                        Podcast_1603634635_e1537ff324.this.trackInfoScrollY = 0;
                                        Podcast_1603634635_e1537ff324.this.showingTrackInfo = true;
                                        Podcast_1603634635_e1537ff324.this.showDialog(2);
                                    } else {
                                        Podcast_1603634635_e1537ff324.this.showTrackInfo(item, StreamMetadata.empty());
                                    }
                                }
                            });
                        }
                    }
                };
                // Bundled assets are opened as a file descriptor from the playlist's folder; an
                // empty or null folder means the asset root.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String fname = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "audio" and file "ep1.mp3" give the path
                        // "audio/ep1.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fname : fname;
                        // openFd throws when the asset is missing or cannot be opened as a
                        // descriptor, which leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast_1603634635_e1537ff324.this.showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask uriTask = new UrlInfoTask(callback);
                this.trackInfoTask = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item the dialog has nothing to fetch, so it is removed on the next UI
            // pass.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast_1603634635_e1537ff324.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Shows goto_current_track only under the same condition onOptionsItemSelected checks: the
     * service plays this list and an index is set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.goto_current_track);
        if (mi != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrackIndex = this.playlist.getCurrentIndex();
                if (isPlayingThisPlaylist && currentTrackIndex != -1) {
                    visible = true;
                }
            }
            mi.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission and map to sound types 1, 2 and 4;
     * the pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cancelled requests deliver empty arrays, so each case checks the length before the first
        // result.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingPosition, 4);
                }
                break;
            }
            // Other codes go to the base class, but the pending values are still cleared below.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Restart hook for ads, applied only to expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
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
     * Marks that the framework is retaining an instance for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog state, fetch state and refresh flags; onCreate reads the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch is saved so onCreate can request a fresh playlist file after recreation.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise no scroll key
        // is written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the four local receivers. The null checks keep this from
     * registering twice, and onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Player type is read from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // A bind already pending is not repeated; onServiceConnected completes it.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            // The application context is used for the intent so the started service does not hold
            // this activity.
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.cacheService != null) {
            this.cacheService.setActiveFile("audio_cache.dat");
            this.cacheService.preloadFile("Podcast_1603634635_e1537ff324_cache.dat");
        }
        // Receivers are created only when null; onStop sets each to null, so each start registers
        // exactly one of each.
        if (this.cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.cacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheServiceReceiver, filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist, cancels the cache refresh, unbinds both services and unregisters all
     * receivers, in an order that keeps rows from using a released cache.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are saved unless a save is already running.
        if (this.playlistExpandable && !Podcast_1603634635_e1537ff324_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // Cancelling with interrupt stops the loop at its next isCancelled check, and
        // onPostExecute does not redraw.
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        // Only an established binding is unbound; a pending one is left.
        if (this.audioServiceBound) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        // The adapter drops the cache before the service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // A save is requested before unbinding, while the reference is still available.
        AudioCacheService.requestSave(this, this.cacheService);
        // The reference is cleared with the binding so no later code calls a released service.
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.cacheService = null;
        }
        // Each receiver is unregistered and nulled so onStart registers a fresh one.
        if (this.cacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached view lookups are dropped; they are found again on next use.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * -1 reports are ignored and keep the previous swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            this.toolbarSwatch = primary;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout must contain R.id.recycler, which onCreate looks up and dereferences right after
     * super.onCreate.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Stores the request and asks the user to allow system-settings changes before a ringtone can
     * be set; the answer arrives in onActivityResult with request 50.
     */
    private void setSoundWithWriteSettings(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1: {
                        // Opens the system screen where the user grants this app write-settings
                        // access.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI selects this app on that screen.
                        intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                        // Request code 50 is the one onActivityResult checks.
                        Podcast_1603634635_e1537ff324.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Podcast_1603634635_e1537ff324.this.pendingType = -1;
                        Podcast_1603634635_e1537ff324.this.pendingPosition = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast_1603634635_e1537ff324.this.pendingType = -1;
                Podcast_1603634635_e1537ff324.this.pendingPosition = -1;
            }
        });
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
     * Applies playlists delivered by PlaylistManager and drives the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so the comparison uses the old list:
                // true when the service holds no playlist or one equivalent to the old list.
                boolean servicePlaylistIsCurrent = Podcast_1603634635_e1537ff324.this.audioService != null
                        && (Podcast_1603634635_e1537ff324.this.audioService.getPlaylist() == null
                        || Podcast_1603634635_e1537ff324.this.audioService.getPlaylist().isSamePlaylist(Podcast_1603634635_e1537ff324.this.playlist));
                // Loaded lists always start with repeat OFF, and the shuffle mode is read from the
                // old list before it is replaced.
                Playlist.RepeatMode repeatMode = Podcast_1603634635_e1537ff324.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast_1603634635_e1537ff324.this.getPlaybackOrder();
                Playlist loaded_list = Podcast_1603634635_e1537ff324_PlaylistManager.getLoadedPlaylist();
                if (loaded_list != null) {
                    // The loaded list replaces this screen's list and gets the modes above.
                    Podcast_1603634635_e1537ff324.this.playlist = loaded_list;
                    Podcast_1603634635_e1537ff324.this.playlist.repeatMode = repeatMode;
                    Podcast_1603634635_e1537ff324.this.playlist.shuffleMode = shuffleMode;
                    // Sync runs before refreshList so the adapter shows the service's current item
                    // and state.
                    Podcast_1603634635_e1537ff324.this.syncWithService(Podcast_1603634635_e1537ff324.this.playlist);
                    Podcast_1603634635_e1537ff324.this.refreshList();
                    // Loaded lists are written back to the playlist file after they are applied.
                    Podcast_1603634635_e1537ff324.this.savePlaylist();
                    // A service that was idle or on the old equivalent list is given the new
                    // object.
                    if (servicePlaylistIsCurrent) {
                        Podcast_1603634635_e1537ff324.this.audioService.setPlaylist(Podcast_1603634635_e1537ff324.this.playlist);
                        Podcast_1603634635_e1537ff324.this.audioService.playerType = 2;
                    }
                    Podcast_1603634635_e1537ff324.hasPlaylistLoadListener();
                    Podcast_1603634635_e1537ff324.hasPlayerControls();
                    Podcast_1603634635_e1537ff324.isCacheEnabled();
                    Podcast_1603634635_e1537ff324.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion, which ends with an
                // EXPANDED broadcast.
                Podcast_1603634635_e1537ff324.this.expandPlaylist();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same application as for LOADED, except the expanded list is not saved here and
                // the spinner is stopped.
                boolean servicePlaylistIsCurrent = Podcast_1603634635_e1537ff324.this.audioService != null
                        && (Podcast_1603634635_e1537ff324.this.audioService.getPlaylist() == null
                        || Podcast_1603634635_e1537ff324.this.audioService.getPlaylist().isSamePlaylist(Podcast_1603634635_e1537ff324.this.playlist));
                Playlist.RepeatMode repeatMode = Podcast_1603634635_e1537ff324.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast_1603634635_e1537ff324.this.getPlaybackOrder();
                Playlist loaded_list = Podcast_1603634635_e1537ff324_PlaylistManager.getLoadedPlaylist();
                if (loaded_list != null) {
                    Podcast_1603634635_e1537ff324.this.playlist = loaded_list;
                    Podcast_1603634635_e1537ff324.this.playlist.repeatMode = repeatMode;
                    Podcast_1603634635_e1537ff324.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1603634635_e1537ff324.this.syncWithService(Podcast_1603634635_e1537ff324.this.playlist);
                    Podcast_1603634635_e1537ff324.this.refreshList();
                    if (servicePlaylistIsCurrent) {
                        Podcast_1603634635_e1537ff324.this.audioService.setPlaylist(Podcast_1603634635_e1537ff324.this.playlist);
                        Podcast_1603634635_e1537ff324.this.audioService.playerType = 2;
                    }
                    Podcast_1603634635_e1537ff324.isCacheEnabled();
                    Podcast_1603634635_e1537ff324.this.supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no expanded list is available.
                Podcast_1603634635_e1537ff324.this.stopRefreshAnimation();
            } else if (!"com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_text = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (status_text != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_text);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Podcast_1603634635_e1537ff324.this.stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Redraws rows on cache status changes and reports cache errors and deletions.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Podcast_1603634635_e1537ff324.isCacheEnabled();
            String action = intent.getAction();
            boolean should_invalidate = false;
            // Status changes affect row badges, so the list is redrawn at the end.
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                should_invalidate = true;
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download completions only look up the item; the list is not redrawn for them.
                String from_uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && Podcast_1603634635_e1537ff324.this.playlist != null) {
                    Podcast_1603634635_e1537ff324.this.playlist.indexOfUri(from_uri);
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast is shown only when the URI belongs to this playlist.
                String from_uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && Podcast_1603634635_e1537ff324.this.playlist != null
                        && Podcast_1603634635_e1537ff324.this.playlist.indexOfUri(from_uri) != -1) {
                    Toast.makeText(Podcast_1603634635_e1537ff324.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                // A cache-file load for the shared or this screen's file triggers a new refresh
                // and a redraw; other files are ignored.
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1603634635_e1537ff324_cache.dat"))) {
                    Podcast_1603634635_e1537ff324.this.startCacheRefresh();
                    should_invalidate = true;
                }
            } else if (!"com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                // Only a non-empty error message is shown.
                String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1603634635_e1537ff324.this, message, Toast.LENGTH_LONG).show();
                }
            }
            // One redraw covers all actions that set the flag.
            if (should_invalidate) {
                RecyclerView.Adapter adapter = Podcast_1603634635_e1537ff324.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to the list, seek bar and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely, so they never move this
            // screen's seek bar or title.
            if (!Podcast_1603634635_e1537ff324.this.isPlayingThisPlaylist()) {
                return;
            }
            // State changes only redraw the list; the state and player-type extras are read but
            // not applied.
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String state_text = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int saved_player_type = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast_1603634635_e1537ff324.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily because onStop clears the reference.
                if (Podcast_1603634635_e1537ff324.this.seekBar == null) {
                    Podcast_1603634635_e1537ff324.this.seekBar = (SeekBar) Podcast_1603634635_e1537ff324.this.findViewById(R.id.seekbar);
                }
                if (Podcast_1603634635_e1537ff324.this.seekBar != null) {
                    int current_position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    // audioService is non-null here because the isPlayingThisPlaylist check above
                    // requires it. The maximum is set from the duration before the progress so the
                    // position is not clamped to an old range.
                    Podcast_1603634635_e1537ff324.this.seekBar.setMax(Podcast_1603634635_e1537ff324.this.audioService.getDuration());
                    Podcast_1603634635_e1537ff324.this.seekBar.setProgress(current_position);
                    Podcast_1603634635_e1537ff324.this.setCurrentTimeText(Podcast_1603634635_e1537ff324.formatTime(current_position));
                } else {
                    Podcast_1603634635_e1537ff324.hasPlayerControls();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Podcast_1603634635_e1537ff324.showsNowPlayingText();
            } else if (!"com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title and are saved as statusText.
                String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (message != null) {
                    Podcast_1603634635_e1537ff324.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background reconciliation of cache entries with storage and playback; doInBackground returns
     * whether any entry changed, and onPostExecute redraws only then.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }

        /**
         * Reads activity fields from a worker thread and writes only to the cache service; the
         * list is redrawn on the UI thread afterwards.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // With no playlist or no cache the task returns false and changes nothing.
            Playlist currentPlaylist = Podcast_1603634635_e1537ff324.this.playlist;
            AudioCacheService cache = Podcast_1603634635_e1537ff324.this.cacheService;
            boolean items_modified = false;
            if (currentPlaylist != null && cache != null) {
                // Checked once per run; each row uses these values.
                boolean is_mounted = StorageUtils.isAvailable();
                boolean resume_queued = StorageUtils.isDownloadAllowed();
                // With the audio service bound, rows also get playback statuses; otherwise only
                // file checks run.
                if (Podcast_1603634635_e1537ff324.this.audioService != null) {
                    boolean is_playing_this_playlist = Podcast_1603634635_e1537ff324.this.playlist.isSamePlaylist(Podcast_1603634635_e1537ff324.this.audioService.getPlaylist());
                    // With another playlist playing, items are compared against AudioItem.empty(),
                    // so no row counts as current.
                    AudioItem playingItem = is_playing_this_playlist ? Podcast_1603634635_e1537ff324.this.audioService.getCurrentItem() : AudioItem.empty();
                    int playlist_size = Podcast_1603634635_e1537ff324.this.playlist.size();
                    // The loop stops early on cancellation and returns what it has done so far.
                    for (int i = 0; i < playlist_size && !this.isCancelled(); i++) {
                        AudioItem item = Podcast_1603634635_e1537ff324.this.playlist.getItem(i);
                        if (item != null) {
                            String item_uri = item.uri;
                            boolean is_current_track = item.isSameAs(playingItem);
                            // Rows without a cache entry skip the file checks but can still
                            // receive a playback status below.
                            if (cache.isInCache(item_uri)) {
                                CacheItem cache_item = cache.getCacheItem(item_uri);
                                // Marked downloaded but the storage is unmounted or the file is
                                // gone: the downloaded flag is cleared.
                                if (cache_item.downloaded) {
                                    if (!(is_mounted && Podcast_1603634635_e1537ff324.this.cachedFileExists(cache, cache_item.fileName))) {
                                        cache.setFlag(item_uri, false);
                                        items_modified = true;
                                    }
                                } else if (cache_item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Status DOWNLOADED without the flag: the flag is set when the
                                    // file exists, otherwise the status resets to NONE.
                                    if (is_mounted && Podcast_1603634635_e1537ff324.this.cachedFileExists(cache, cache_item.fileName)) {
                                        cache.setFlag(item_uri, true);
                                    } else {
                                        cache.setStatus(item_uri, CacheItem.CacheStatus.NONE);
                                    }
                                    items_modified = true;
                                }
                                // The status is read from the entry fetched at the start of this
                                // row.
                                CacheItem.CacheStatus updated_status = cache_item.status;
                                // Queued downloads are restarted only when downloads are allowed,
                                // and only for remote items that are not live streams.
                                if (resume_queued && updated_status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false);
                                    }
                                } else if ((updated_status == CacheItem.CacheStatus.PLAYING || updated_status == CacheItem.CacheStatus.STREAMING)
                                        && (!is_playing_this_playlist || !is_current_track)) {
                                    // A leftover PLAYING or STREAMING status on a row that is not
                                    // the service's current track becomes STOPPED.
                                    cache.setStatus(item_uri, CacheItem.CacheStatus.STOPPED);
                                    items_modified = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left unchanged otherwise. Example: the service
                            // streaming this row gives STREAMING.
                            if (is_playing_this_playlist && is_current_track) {
                                CacheItem.CacheStatus status2;
                                if (Podcast_1603634635_e1537ff324.this.audioService.isPlaying()) {
                                    status2 = Podcast_1603634635_e1537ff324.this.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                } else {
                                    // Neither playing nor paused: the row keeps its status and is
                                    // not counted as modified.
                                    if (!Podcast_1603634635_e1537ff324.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    status2 = CacheItem.CacheStatus.PAUSED;
                                }
                                cache.setStatus(item_uri, status2);
                                items_modified = true;
                            }
                        }
                    }
                } else {
                    // Without the service only file presence is reconciled; unchanged rows
                    // continue before the modified flag is set.
                    int playlist_size = Podcast_1603634635_e1537ff324.this.playlist.size();
                    for (int j = 0; j < playlist_size && !this.isCancelled(); ++j) {
                        AudioItem item = Podcast_1603634635_e1537ff324.this.playlist.getItem(j);
                        if (item != null) {
                            String item_uri = item.uri;
                            if (cache.isInCache(item_uri)) {
                                CacheItem cache_item = cache.getCacheItem(item_uri);
                                if (cache_item.downloaded) {
                                    if (is_mounted && Podcast_1603634635_e1537ff324.this.cachedFileExists(cache, cache_item.fileName)) {
                                        continue;
                                    }
                                    cache.setFlag(item_uri, false);
                                } else {
                                    if (cache_item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (is_mounted && Podcast_1603634635_e1537ff324.this.cachedFileExists(cache, cache_item.fileName)) {
                                        cache.setFlag(item_uri, true);
                                    } else {
                                        cache.setStatus(item_uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                items_modified = true;
                            }
                        }
                    }
                }
            } else if (Podcast_1603634635_e1537ff324.this.playlist != null) {
                AudioCacheService service = Podcast_1603634635_e1537ff324.this.cacheService;
            }
            return items_modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is unboxed as a Boolean; a cancelled task or an unchanged cache leaves the
         * list as is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean items_modified = (Boolean) result;
            if (!this.isCancelled() && items_modified && Podcast_1603634635_e1537ff324.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1603634635_e1537ff324.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent is reachable when the static checker accepts the "material" tag.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Wi-Fi-only devices report PHONE_TYPE_NONE and are treated as having no telephony; a missing
     * TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Sends the item to SetRingtoneService as sound type 1 (ringtone), 2 (notification) or 4
     * (alarm), after checks that each end in a toast: storage mounted, playlist present, valid
     * item, not a live stream, and telephony for ringtones.
     */
    private void setItemAsSound(int position, int type) {
        if (Podcast_1603634635_e1537ff324.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot become a sound, so the toast names the sound type and
                    // stops.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds are allowed on
                    // Wi-Fi-only devices.
                    if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its folder and the sound type travel in the intent; the service
                    // reports back on the SetRingtoneService broadcasts registered in onStart.
                    Intent ring_intent = new Intent(this, SetRingtoneService.class);
                    ring_intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", item);
                    ring_intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ring_intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(ring_intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name for sound types 1, 2 and 4; any other value, including 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case 1: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Decodes the menu built by onCreateItemContextMenu: the item id is the playlist position and
     * the group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 is not a position, so such items go to the base class.
        final int position = item.getItemId();
        if (position != -1) {
            final int groupItem = item.getGroupId();
            // Group 6 opens the track-info flow; every other group is an action below.
            if (groupItem != 6) {
                switch (groupItem) {
                    // Groups 1 to 3 are ringtone, notification and alarm. Write-settings access is
                    // checked first, and the storage permission follows inside
                    // setSoundWithPermission.
                    case 1: {
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(1, position);
                            } else {
                                this.setSoundWithWriteSettings(1, position);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(2, position);
                            } else {
                                this.setSoundWithWriteSettings(2, position);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(3, position);
                            } else {
                                this.setSoundWithWriteSettings(3, position);
                            }
                        }
                        break;
                    }
                    // Shares the selected row's text, or the app name when the text is empty.
                    case 4: {
                        if (this.shareEnabled) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem share_item = this.playlist.getItem(position);
                                if (share_item != null) {
                                    String title = this.buildNowPlayingText(share_item);
                                    if (title.length() == 0) {
                                        title = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", title);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    }
                    // Download and play: the play request is wrapped with a fresh request code so
                    // each download keeps its own auto-play extras.
                    case 11: {
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(position);
                            if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                                int request_id = RequestCodes.next();
                                PendingIntent play_intent = Podcast_1603634635_e1537ff324.createPlayPendingIntent(this, this.playlist, position, item2.title, request_id);
                                if (play_intent != null) {
                                    // A bound cache service is called directly; otherwise an
                                    // intent starts it with the same data.
                                    if (this.cacheService != null) {
                                        this.cacheService.download(item2.uri, false, true, play_intent);
                                    } else {
                                        Intent download_intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        download_intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", item2.uri);
                                        download_intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                                        download_intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", play_intent);
                                        this.startService(download_intent);
                                    }
                                    Podcast_1603634635_e1537ff324.getAnalyticsEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Download only, with auto-play off, through the bound service or a DOWNLOAD
                    // intent.
                    case 12: {
                        if (this.playlist != null) {
                            AudioItem item3 = this.playlist.getItem(position);
                            if (item3 != null && item3.isRemote() && !item3.type.isLiveStream()) {
                                if (this.cacheService == null) {
                                    Intent download_intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    download_intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", item3.uri);
                                    download_intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                                    this.startService(download_intent);
                                } else {
                                    this.cacheService.download(item3.uri, false);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; without one nothing happens.
                    case 13: {
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem item4 = this.playlist.getItem(position);
                            if (item4 != null) {
                                this.cacheService.cancelDownload(item4.uri);
                            }
                        }
                        break;
                    }
                    // Stream and play both start playback of the selected row.
                    case 14:
                    case 15: {
                        this.playTrackAt(position);
                        Podcast_1603634635_e1537ff324.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    // Pause and stop act only when the row is the service's current track in this
                    // playlist.
                    case 16: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    // Rewind seeks the service to 0 and clears stored progress for the current
                    // row; for other rows only the stored progress is cleared, which needs the
                    // cache service.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean playlist_modified = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.playerType = 2;
                                this.audioService.setActive(true);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUri(position), 0);
                                }
                                playlist_modified = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                                playlist_modified = true;
                            }
                            if (playlist_modified) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached file through the bound service or a DELETE intent.
                    case 19: {
                        if (this.playlist != null) {
                            AudioItem item5 = this.playlist.getItem(position);
                            if (item5 != null) {
                                if (this.cacheService == null) {
                                    Intent delete_intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    delete_intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", item5.uri);
                                    this.startService(delete_intent);
                                } else {
                                    this.cacheService.deleteCachedFile(item5.uri);
                                }
                            }
                        }
                        break;
                    }
                    // Unknown groups go to the base class.
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // Setting trackInfoItem before showDialog(3) lets onPrepareDialog start the fetch
                // for this item.
                AudioItem item6 = this.playlist.getItem(position);
                if (item6 != null) {
                    this.trackInfoItem = item6;
                    this.showDialog(3);
                }
            }
            // Recognised groups report handled even when a flag or missing service meant nothing
            // was done.
            return true;
        }
        // -1 positions go to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds a row's menu with group ids matching onContextItemSelected; cache-dependent entries
     * appear only while the cache service is bound, and share is added whenever enabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Invalid positions get no menu entries at all.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only the share entry can be added.
            if (this.cacheService != null) {
                // Remote items that are not local and not cached get download and stream entries;
                // cached or local items get play, pause, stop, rewind and delete.
                if (item != null && item.isRemote() && !item.isLocalFile() && !this.cacheService.hasCachedFile(item.uri)) {
                    if (cacheMenuEnabled) {
                        CacheItem.CacheStatus current_status;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing.
                        boolean can_download = this.cacheService != null
                                && (current_status = this.cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && current_status != CacheItem.CacheStatus.DOWNLOADING
                                && current_status != CacheItem.CacheStatus.DOWNLOADED
                                && current_status != CacheItem.CacheStatus.PLAYING;
                        if (can_download) {
                            // Download-and-play is additionally hidden while the item is
                            // streaming.
                            if (this.cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only during an active download.
                    if (this.cacheService != null && this.cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus stream_status;
                    // Streaming is offered unless the item is streaming, downloading, downloaded
                    // or playing.
                    boolean can_stream = this.cacheService != null
                            && (stream_status = this.cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && stream_status != CacheItem.CacheStatus.DOWNLOADING
                            && stream_status != CacheItem.CacheStatus.DOWNLOADED
                            && stream_status != CacheItem.CacheStatus.PLAYING;
                    if (can_stream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // True only when the service plays this list and this row is its current
                    // index.
                    boolean is_playing_this_playlist = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (is_playing_this_playlist && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (is_playing_this_playlist && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // Rewind needs a playback position above 0; for rows that are not current,
                        // stored progress above 0 is used instead.
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Cached or local items use the playlist's state, copied from the service in
                    // syncWithService, rather than querying the service.
                    boolean is_playing_this_playlist = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = this.playlist.state;
                    // Play is offered unless this row is the current one and the state is Playing.
                    if (!is_playing_this_playlist || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (is_playing_this_playlist) {
                        // Pause is also offered while Preparing, and stop in any state except
                        // Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when a cached file exists for the item.
                    if (item != null && this.cacheService.hasCachedFile(item.uri)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is the last entry, added for every valid row while sharing is enabled.
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True when the service's playlist is equivalent to this one by isSamePlaylist, regardless of
     * which track is current.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Writes the playlist to the JSON file through PlaylistManager; the result arrives as a SAVED
     * broadcast.
     */
    private void savePlaylist() {
        Intent save_list_intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324.PlaylistManager.action.SAVE", null, this, Podcast_1603634635_e1537ff324_PlaylistManager.class);
        save_list_intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1603634635_e1537ff324_playlist.json");
        // The list travels through the manager's static holder, set before the service is started.
        Podcast_1603634635_e1537ff324_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(save_list_intent);
    }

    /**
     * Asks PlaylistManager to rebuild the playlist from the four resource arrays and save it
     * afterwards; the result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expand_list_intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast_1603634635_e1537ff324_PlaylistManager.class);
        // The holder is seeded with an empty list carrying this screen's id, source, order and
        // episode activity, the same settings onCreate uses for non-expandable lists.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1603634635_e1537ff324/podcast_playlist_38";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324_Episode";
        Podcast_1603634635_e1537ff324_PlaylistManager.setLoadedPlaylist(builder.build());
        expand_list_intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1603634635_e1537ff324_track_files);
        expand_list_intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1603634635_e1537ff324_track_titles);
        expand_list_intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1603634635_e1537ff324_track_descriptions);
        expand_list_intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1603634635_e1537ff324_track_types);
        expand_list_intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1603634635_e1537ff324_playlist.json");
        // With this extra set, expansion is followed by a save to the same JSON file.
        expand_list_intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expand_list_intent);
        this.startRefreshAnimation();
    }

    /**
     * Order is taken from the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        // The local starts as null, so this branch always runs.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist, persists its enum name, and shows the
     * message in the shared toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        // Stored under "REPEAT_MODE" in a preferences file shared by name with other screens;
        // commit writes synchronously.
        SharedPreferences prefs = this.getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message shows no toast, as the menu path relies on.
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the play order to the service and the playlist, as setRepeatMode does with the
     * repeat mode. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setShuffleMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Records the title as statusText so it survives recreation, then shows it if the view exists.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Returns "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Selects the index, hands the playlist to the service and sends play with the index and any
     * stored resume position.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            // The index is set before the adapter lookup so the list and the service agree on the
            // current track.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // An item missing from the adapter, or an unbound service, means nothing is played.
            item = adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", index);
            // A stored progress of 0 or more is sent as the seek position, so a partly heard
            // episode resumes.
            if (this.cacheService != null) {
                int seek_to = this.cacheService.getProgress(item.uri);
                if (seek_to >= 0) {
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seek_to);
                }
            }
            this.startService(intent);
            this.titleView = null;
            // If the service is not bound yet, the same intent binds it so onServiceConnected runs
            // after playback is requested.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Collapses the action view if present and always clears the deferred request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use or updates it, restores the scroll position, then applies
     * the one-time auto-play when the service is bound.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter receives the activity three times along with the playlist, cache and row
        // layout.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast_1603634635_e1537ff324));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    adapter.setCache(this.cacheService);
                }
            }
        }
        // Scroll position comes from savePlaybackState's stored row index.
        this.restoreScrollPosition();
        // Without a service the auto-play flags are kept for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            // Auto-play runs only when the service is stopped, or paused on another list. Example:
            // the service is paused on a different playlist and autoPlayIndex is 2, so track 2
            // plays.
            if (this.autoPlayIndex >= 0) {
                boolean same_playlist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same_playlist) {
                    this.playTrackAt(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else {
                // No pending auto-play request leaves the flags unchanged and returns.
                if (!this.autoPlayOnStart) {
                    return;
                }
                boolean same_playlist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same_playlist) {
                    this.playTrackAt(0);
                }
            }
            // Cleared after any attempt, including the autoPlayIndex branch.
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Saves the first fully visible row, the playback state name and the current index in this
     * activity's private preferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int list_index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (list_index == -1) {
                list_index = 0;
            }
            // getPreferences(0) is the private preferences file for this activity class.
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", list_index);
                    if (this.playlist != null) {
                        // State and index are written only when a playlist exists;
                        // restoreScrollPosition reads back only the row index.
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int list_index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(list_index);
            }
        }
    }

    /**
     * Negative positions are ignored. The playlist goes through the manager's static holder, and
     * the start runs through AdManager.runWithInterstitial.
     */
    @Override
    public final void onEpisodeClick(int pos) {
        if (pos < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1603634635_e1537ff324_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", pos);
        Podcast_1603634635_e1537ff324_PlaylistManager.setLoadedPlaylist(this.playlist);
        // The episode screen starts from a runnable handed to AdManager.runAfterAd.
        AdManager.runAfterAd(this, new IntentRunnable(this, intent));
    }

}
