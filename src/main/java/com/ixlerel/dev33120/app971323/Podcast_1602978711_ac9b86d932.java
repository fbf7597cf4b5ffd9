/*
 * Shows one podcast playlist as a list, drives a bound audio playback service and a bound download
 * cache service from it, and keeps the list, the cache entries and the player state in step.
 * onStart binds both services and registers four local broadcast receivers. onStop may save the
 * playlist, cancels the cache sync, unbinds both services and unregisters the receivers. The
 * playlist comes either straight from resource arrays or, when it is expandable, from a separate
 * playlist manager service that loads, expands and saves it and reports back by broadcast.
 * Connections, receivers and menu callbacks all share the playlist, audioService and
 * audioCacheService fields, and any of these can be null when a callback runs.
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
 * Implements the transport-button click listener and the adapter's episode-click and context-menu
 * callbacks, so the list adapter calls back into this activity with a row index that doubles as a
 * track index into the playlist.
 */
public class Podcast_1602978711_ac9b86d932 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * When false, the two download entries (context groups 11 and 12) are left out of the
     * long-press menu. Nothing in this class assigns it, so it keeps its initial value for the
     * life of the process.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * trackInfoScrollY is the vertical scroll of the track info dialog, read from its view in
     * onSaveInstanceState and applied again in onPrepareDialog. themeColor stays -1 until onCreate
     * fills it from AppUtils.getCategoryId. It is then passed to AppUtils.getAppName for the
     * fallback share text.
     */
    int trackInfoScrollY, themeColor = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when none was given. The
     * audio service connection and refreshAdapter both check it; whichever first runs with both a
     * playlist and a bound service consumes it and resets it to -1, so it fires at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Texts for the track info dialog (id 2). setTrackInfoFrom fills them, onPrepareDialog copies
     * them into the view, and onSaveInstanceState and onCreate carry them across recreation. A
     * null or empty value hides that section of the dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * isNewHtml compares a live stream uri against this value. When they are equal,
     * onPrepareDialog skips the stream lookup and shows an empty metadata result instead. It is
     * saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). It is set before
     * showDialog(3), saved as a parcelable so a recreated activity knows a fetch was under way,
     * and cleared when a result arrives, the lookup fails or the dialog is cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * Every receiver in this class is registered and unregistered through this in-process manager,
     * so only broadcasts sent through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from the binder's serviceRef in onServiceConnected and cleared in onDestroy. Each caller
     * checks it for null before use, because clicks, menus and broadcasts can arrive before the
     * connection does.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared after onStop unbinds it. CacheSyncTask
     * copies it into a local at the start of each run, so clearing the field does not affect a run
     * already in progress.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the task most recently started by startCacheSync, so that onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The lookup currently filling the track info dialog. The progress dialog's cancel listener
     * and onDestroy cancel it, and loadTrackInfo clears it when a result arrives.
     */
    TrackInfoTask metadataTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * audioCacheBound and audioCacheBinding track the cache connection as the audio pair does.
     * startProgressWhenReady defers the refresh spinner until the menu item exists.
     * needRefreshAction keeps or removes the refresh item. playlistExpandable means the playlist
     * comes from the manager. autoPlayFirst asks for track 0 to start once service and playlist
     * are both ready.
     */
    private boolean playlistExpandable, autoPlayFirst, audioCacheBound, audioCacheBinding, retainingInstance, startProgressWhenReady, needRefreshAction;
    /**
     * True while the info dialog should be on screen. The dialog's OK and cancel handlers clear
     * it, onPrepareDialog fills the view only when it is set, and it survives recreation through
     * the saved state.
     */
    boolean showingTrackInfo;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private String statusText;
    /**
     * Assigned only in onCreateOptionsMenu, so it is null until the menu is built. That is why
     * beginRefreshSpinner may have to defer the spinner through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * permissionRequestCode and permissionItemPosition hold the pending sound type (1 to 3) and
     * the row index while a permission request or dialog is open. -1 in either means nothing is
     * pending, and every exit path of the permission flow resets both.
     */
    private int lastSeekPosition = -536870913, lastPlayPosition = -536870913, permissionRequestCode = -1, permissionItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily on first use by setRepeatMode or setShuffleMode and reused after that. Each
     * call replaces its text and shows it again.
     */
    private Toast toast = null;
    /**
     * The seek bar and time label are looked up by id when first needed. onStop drops seekBar (and
     * trackTitleView), so the next use looks them up again from the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Bound becomes true when the connection arrives. Binding becomes true as soon as bindService
     * is called, so onStart and playTrackAt do not bind a second time while a request is still
     * pending. onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * The playlist this screen shows. It is replaced by the manager's loaded or expanded playlist,
     * and it may be swapped for the service's own instance when both describe the same playlist,
     * so list and player share one current index.
     */
    private Playlist playlist;
    private CacheSnapshot cacheStatusHolder;

    /**
     * Each flag gates one of context menu groups 1, 2 and 3 (ringtone, notification, alarm). While
     * a flag is false, its action returns true and does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Flipped by blinkRunner on each run, so the time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables that lookup
     * callbacks post through it run on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    private TextView trackTitleView;
    private int swatchColor;

    /**
     * The runnable given to Blinker flips the time label's visibility each time it runs, and does
     * nothing while the label has not been looked up yet.
     */
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label. While the service is still
     * playing, it posts itself again one second later on the seek bar, so the loop ends by itself
     * once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar is still given -1 while
                    // the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTrackTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setTrackTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1602978711_ac9b86d932.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Adopts the bound audio service and reconciles playlists. A service with no playlist, or an
     * empty one, gets this screen's playlist. A service already holding the same playlist lends
     * its own instance to this screen. A service playing a different playlist is left alone. Then
     * the cache sync and any pending auto-play run.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the app's ServiceBinder; its serviceRef yields the running
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing queued, so it takes this playlist, player type 2 (the
                // type every play intent in this class uses) and the active flag.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // Same playlist: the screen adopts the service's instance, and the adapter is
                    // pointed at it, so the current index and state shown match what the player is
                    // doing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Started here because the service state is now known, which lets the sync set
                // PLAYING, STREAMING or PAUSED on the current track.
                startCacheSync();

                // Auto-play is allowed only when the player is stopped, or paused on some other
                // playlist. Example: the service is paused on this same playlist, so canAutoPlay
                // is false and the user's paused track is not replaced by track 0.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A specific requested track takes priority over autoPlayFirst. Both requests are
                // cleared whether or not playback actually started, so neither can fire again on a
                // later reconnect.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the options menu so goto_current_track is shown or hidden according to the
            // newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    /**
     * Adopts the cache service, makes audio_cache.dat its active file and preloads this podcast's
     * own cache file. If the player is on this playlist it is marked active again. The service is
     * then handed to the list adapter, and a sync checks every entry against the disk.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // A LOADED broadcast naming either of these two files makes AudioCacheServiceReceiver
            // run another sync once the file is read.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1602978711_ac9b86d932_cache.dat");
            
            if (audioService != null && playlist != null) {
                boolean isMyPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (isMyPlaylistPlaying) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            // The adapter's cache is cleared as well, so rows stop reading status from a service
            // that has gone away.
            cacheStatusHolder = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };

    // Brings the cache entries of this playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on a background thread and returns Boolean true when any cache entry was changed,
         * so onPostExecute knows whether to redraw. Each loop checks isCancelled, so a cancel from
         * onStop ends the walk between tracks. With the audio service bound, play statuses are
         * reconciled too; without it, only downloaded flags and files are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            final AudioCacheService audioCacheService = Podcast_1602978711_ac9b86d932.this.audioCacheService;
            // Without a playlist or a cache service there is nothing to reconcile, and the result
            // is false in either case.
            if (playlist == null || audioCacheService == null) {
                if (playlist != null) {
                    return Boolean.valueOf(false);
                }
                return Boolean.valueOf(false);
            }
            
            boolean isDirty = false;
            // Storage state and the download permission are read once per run, not once per track.
            // hasTelephony holds the result of StorageUtils.isDownloadAllowed.
            boolean externalStorageIsMounted = StorageUtils.isAvailable();
            boolean hasTelephony = StorageUtils.isDownloadAllowed();
            if (audioService != null) {
                boolean isMyPlaylistPlaying = Podcast_1602978711_ac9b86d932.this.playlist.isSamePlaylist(audioService.getPlaylist());
                // When another playlist is playing, AudioItem.empty() is used as the current item,
                // so isSameAs matches no track in this list.
                AudioItem currentItem = isMyPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = playlist.size();

                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);

                    if (item != null) {
                        String fromUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (audioCacheService.isInCache(fromUri)) {
                            CacheItem infoItem = audioCacheService.getCacheItem(fromUri);
                            // A track flagged as downloaded loses the flag when storage is not
                            // mounted or its file is no longer in the cache folder.
                            if (infoItem.downloaded) {
                                if (!(externalStorageIsMounted && Podcast_1602978711_ac9b86d932.this.isCachedFile(audioCacheService, infoItem.fileName))) {
                                    audioCacheService.setFlag(fromUri, false);
                                    isDirty = true;
                                }
                            } else if (infoItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (externalStorageIsMounted && Podcast_1602978711_ac9b86d932.this.isCachedFile(audioCacheService, infoItem.fileName)) {
                                    audioCacheService.setFlag(fromUri, true);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                }
                                isDirty = true;
                            }

                            CacheItem.CacheStatus status = infoItem.status;

                            // A queued remote track that is not a live stream is handed to
                            // download once downloads are allowed.
                            if (hasTelephony && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream())
                                    audioCacheService.download(item.uri, false);
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isMyPlaylistPlaying || !isCurrentItem)) {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                isDirty = true;
                            }
                        }

                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In other service states the status
                        // set above is kept.
                        if (isMyPlaylistPlaying && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                audioCacheService.setStatus(fromUri, audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                isDirty = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                isDirty = true;
                            }
                        }
                    }
                }

            } else {
                // With no audio service bound, only downloaded flags are checked against the disk;
                // play statuses are left as they are.
                int trackCount = playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String fromUri = item.uri;

                        if (audioCacheService.isInCache(fromUri)) {
                            CacheItem infoItem = audioCacheService.getCacheItem(fromUri);
                            if (infoItem.downloaded) {
                                if (!externalStorageIsMounted || !Podcast_1602978711_ac9b86d932.this.isCachedFile(audioCacheService, infoItem.fileName)) {
                                    audioCacheService.setFlag(fromUri, false);
                                } else {
                                    // Flag and file agree, so the entry is unchanged and continue
                                    // skips the dirty mark below.
                                    continue;
                                }
                            } else if (infoItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (externalStorageIsMounted && Podcast_1602978711_ac9b86d932.this.isCachedFile(audioCacheService, infoItem.fileName)) {
                                    audioCacheService.setFlag(fromUri, true);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                }
                            } else {
                                // Neither the flag nor the DOWNLOADED status is set, so there is
                                // nothing to check for this track.
                                continue;
                            }

                            isDirty = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(isDirty);
        }

        /**
         * Runs on the main thread and redraws the whole list only when the background pass
         * reported a change and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled() && ((Boolean) result).booleanValue() && Podcast_1602978711_ac9b86d932.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1602978711_ac9b86d932.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. STATUS_CHANGE redraws the list. LOADED for one of this
     * screen's two cache files starts a sync and redraws. DELETED for a track in this playlist
     * shows a toast. ERROR shows its message.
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
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0 || playlist == null)) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                // indexOfUri returns -1 for uris outside this playlist, so deletions made for
                // other screens show no toast here.
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast_1602978711_ac9b86d932.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                // Only the two files this screen uses count; loads of any other cache file are
                // ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1602978711_ac9b86d932_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action) || !"com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
            } else {
                // Reached only for ERROR. CANCELLED and any unlisted action fall into the empty
                // branch above, and an empty message shows nothing.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1602978711_ac9b86d932.this, errorMessage, Toast.LENGTH_LONG).show();
                }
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
     * Acts on player broadcasts only while the service is playing this playlist, so playback
     * started from another screen does not move this seek bar or change this status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                    intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                    // Looked up lazily because onStop clears the field.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                        // audioService is non-null here because isPlayingThisPlaylist checked it.
                        // The maximum is refreshed on every update, so a track change resizes the
                        // bar to the new duration.
                        seekBar.setMax(audioService.getDuration());
                        seekBar.setProgress(seekPosition);
                        Podcast_1602978711_ac9b86d932.this.setTrackTime(TimeFormatter.formatMillis(seekPosition));
                    }
                } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // The error text replaces the track title and is also kept in statusText,
                        // so it survives recreation.
                        Podcast_1602978711_ac9b86d932.this.setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist; LOADED also saves it. NOT_LOADED starts an expansion from the resource arrays.
     * EXPANDED and an ERROR with status ERROR_EXPANDING stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service takes the new
                // playlist only when it has none, or holds the same playlist as the one this
                // screen showed until now.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF. Shuffle carries over from the outgoing playlist, else
                // the service, else SEQUENTIAL, because getShuffleMode still reads the old field
                // at this point.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1602978711_ac9b86d932_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylist aligns the new playlist's current index and state with the
                    // service before the adapter redraws, so the playing row is marked correctly
                    // from the first frame.
                    attachPlaylist(playlist);
                    refreshAdapter();
                    // The loaded playlist is written back through the manager's SAVE action.
                    savePlaylistToFile();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast_1602978711_ac9b86d932.this.expandPlaylist();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1602978711_ac9b86d932_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshAdapter();
                    // No explicit save here; the expand request already carried
                    // SAVE_AFTER_EXPANDING.
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                Podcast_1602978711_ac9b86d932.this.endRefreshSpinner();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.broadcast.ERROR".equals(action)) {
                String result = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name with no
                    // matching constant. Only ERROR_EXPANDING has an effect here.
                    switch (PlaylistStatus.valueOf(result)) {
                        case ERROR_EXPANDING:
                            Podcast_1602978711_ac9b86d932.this.endRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Wraps the play intent in a service PendingIntent. Callers pass a fresh code from
     * RequestCodes.next(), because PendingIntents whose intents differ only in extras are
     * otherwise treated as the same one.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist2, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist2, trackIndex, title);

        int pendingIntentFlags = 0;

        return PendingIntent.getService(context, requestCode, intent, pendingIntentFlags);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when a playlist is given, the manager's action prefix and an optional title. It also
     * carries a PendingIntent for the manager's load of the saved playlist JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist2, int trackIndex, String title) {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        if (playlist2 != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist2.id);
        }
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1602978711_ac9b86d932_PlaylistManager.getActionPrefix());
        // A null or empty title is left out rather than sent as an extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1602978711_ac9b86d932_PlaylistManager.loadIntent(context, "Podcast_1602978711_ac9b86d932_playlist.json");

        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * False whenever the service or the playlist is missing; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Preference order: this playlist's mode, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
     * SoundBoardActivity preferences, and shows a toast. A null or empty toastText shows none,
     * which is how the menu items call it. commit writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The play order is applied to the service and the playlist, as the repeat mode is, but not
     * stored.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (audioService != null)
            audioService.setShuffleMode(shuffleMode);
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Does nothing when the layout has no time_current view.
     */
    private void setTrackTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState still saves it
     * and onCreate can put it back.
     */
    private void setStatusText(String status) {
        statusText = status;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Builds "title (artist, album, date) uri" and passes it through the listening_to string.
     * Missing parts are left out together with their commas. Example: title "Ep 1", artist "Ann",
     * no album, year set gives "Ep 1 (Ann, <date>) <uri>". With no title only the uri is used, and
     * with neither the message is empty before formatting.
     */
    private String describeTrack(AudioItem track) {
        String msg = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            msg = track.title;
            if (hasArtist || hasAlbum || hasYear) {
                msg = msg + " (";
                if (hasArtist) {
                    msg = msg + artist;
                    if (hasAlbum)
                        msg = msg + ", " + album;
                    if (hasYear)
                        msg = msg + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                } else if (hasAlbum) {
                    msg = msg + album;
                    if (hasYear)
                        msg = msg + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                } else if (hasYear)
                    msg = msg + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                msg = msg + ")";
            }
            // msg already holds the non-empty title here, so the uri is always separated from it
            // by one space.
            if (msg.length() > 0)
                msg = msg + " ";
            msg = msg + track.uri;
        }  else if (track != null && track.uri != null && track.uri.length() > 0) {
            msg = track.uri;
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Starts a new CacheSyncTask on each call and keeps it so onStop can cancel it. execute queues
     * it on AsyncTask's default serial executor.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();

        if (cacheSyncTask != null)
            cacheSyncTask.execute(new Void[0]);
    }

    /**
     * Reads listIndex from this activity's private preferences (0 when absent) and scrolls there.
     * It runs after every adapter refresh, so a reloaded list reopens at the saved row.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist state name and current index when a
     * playlist exists. Example: a list scrolled so no row is fully visible gives -1, which is
     * stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Both buttons share one listener, which tells them apart by its which argument: -1 is
     * BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, not through the
     * intent, so the slot has to be set before startService.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.action.SAVE", null, this, Podcast_1602978711_ac9b86d932_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602978711_ac9b86d932_playlist.json");
        Podcast_1602978711_ac9b86d932_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records
     * startProgressWhenReady so onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void beginRefreshSpinner() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the deferred request, so a menu built later does not start a spinner for a
     * refresh that has already ended.
     */
    private void endRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager's slot with a playlist built from settings only (folder, source, modes,
     * episode screen class), then asks it to expand from the four resource arrays and save the
     * result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1602978711_ac9b86d932_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast_1602978711_ac9b86d932/podcast_playlist_33";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932_Episode";
        Podcast_1602978711_ac9b86d932_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1602978711_ac9b86d932_track_files);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1602978711_ac9b86d932_track_titles);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1602978711_ac9b86d932_track_descriptions);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1602978711_ac9b86d932_track_types);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602978711_ac9b86d932_playlist.json");
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefreshSpinner();
    }

    /**
     * Sets the current index, looks the track up through the adapter, hands the playlist to the
     * service and starts it with TRACK_INDEX. A saved cache position of 0 or more is sent as
     * SEEK_TO to resume there. Nothing is sent when the adapter has no item at that position or
     * the service is not bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
            
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackToPlay = null;
        if (adapter != null) {
           trackToPlay = adapter.getItem(position);
        }
    
        if (trackToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // The play action and the service class both come from the bound instance, so the
            // intent reaches the running service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", position);

            if (audioCacheService != null) {
                int seekToTime = audioCacheService.getProgress(trackToPlay.uri);
                if (seekToTime >= 0)
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekToTime);
            }
            
            startService(intent);
            
            // Dropping the cached title view makes the next status update look it up again.
            trackTitleView = null;
                
            // Binds with the same intent when the connection has been lost, and marks binding so
            // onStart does not bind a second time.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Makes the given playlist the service's playlist. When the service already holds an
     * equivalent one, the service's current track and playback state are carried over. When the
     * service holds a different playlist, it returns early and the service keeps its own.
     */
    private void attachPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                
                // Compared with the field, which still names the playlist shown before this one
                // arrived. When the service holds that very object, the index sync is skipped.
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only when its item is the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // by item and then by uri. Example: index 3 names episode A but the service
                    // plays B, so B's position in the new playlist is used.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = playlist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied whenever the service has a playlist, including the
                // case where the index sync was skipped.
                playlist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * typeRingtone is 1 (ringtone), 2 (notification) or 4 (alarm), the codes getSoundTypeName
     * accepts. External storage must be mounted, live streams are refused, and type 1 is refused
     * on devices without telephony. The work itself is done by SetRingtoneService, which receives
     * the item, the playlist folder and the type.
     */
    private void setSoundFromItem(int position, int typeRingtone) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(typeRingtone)}), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || typeRingtone != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", typeRingtone);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(typeRingtone)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M (API 23) no runtime grant is needed for system settings; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (Settings.System.canWrite(this)) {
            return true;
        }
        return false;
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen for
     * this package. Request code 50 routes the return to onActivityResult, which resumes through
     * setSoundWithPermission when the grant is present. A decline or a cancel clears the pending
     * values.
     */
    private void requestWriteSettingsThenSet(final int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        permissionItemPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case -2:
                        permissionRequestCode = -1;
                        permissionItemPosition = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        permissionRequestCode = -1;
                        permissionItemPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionItemPosition = -1;
            }
        });
    }

    /**
     * ringtoneType is 1, 2 or 3 and also serves as the permission request code. Type 3 becomes
     * sound type 4 when setSoundFromItem is called. When storage permission is already granted the
     * sound is set at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        permissionItemPosition = position;
        // A checkSelfPermission result other than PERMISSION_GRANTED means storage is not
        // writable yet. The pending values are kept while a request or rationale dialog is open.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case -2:
                                permissionRequestCode = -1;
                                permissionItemPosition = -1;
                                return;
                            case -1:
                                // permissionRequestCode is read when the button is pressed and
                                // still holds the type recorded above.
                                ActivityCompat.requestPermissions(Podcast_1602978711_ac9b86d932.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            default:
                                permissionRequestCode = -1;
                                permissionItemPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionItemPosition = -1;
                    }
                });
                return;
            }
            // onRequestPermissionsResult resumes with this same code and reads the row from
            // permissionItemPosition, so both must stay set until it runs.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        switch (ringtoneType) {
            case 1:
                setSoundFromItem(position, 1);
                break;
            case 2:
                setSoundFromItem(position, 2);
                break;
            case 3:
                setSoundFromItem(position, 4);
                break;
        }
        permissionRequestCode = -1;
        permissionItemPosition = -1;
    }

    /**
     * Accepts the setSoundFromItem codes 1, 2 and 4, not the request codes 1 to 3; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Creates the adapter on the first call; afterwards it swaps in the current playlist and, when
     * bound, the cache. Then it restores the scroll position and runs any pending auto-play under
     * the same rule as the service connection. It returns early when there is no list view.
     */
    private void refreshAdapter() {
        boolean autoPlay = false;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, as the episode-click listener and as
            // the context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1602978711_ac9b86d932));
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

        if (!(playlist == null || audioService == null)) {
            if (autoPlayTrackIndex >= 0) {
                // Here autoPlay means "the service is on this playlist", so a pause on this
                // playlist blocks auto-play while a pause elsewhere allows it.
                autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Returns "podcast_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * getSystemService("phone") is the TELEPHONY_SERVICE lookup.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        // A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a
        // device without it.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A file counts as cached only when the name is non-empty and the path the service maps it to
     * exists on disk at the moment of the call.
     */
    private boolean isCachedFile(AudioCacheService audioCacheService, String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null value other than the one last stored in lastBadHtml; null is always
     * false.
     */
    boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called with a lookup result. It clears the pending task and item, then on the handler's
     * thread replaces the progress dialog (3) with the info dialog (2), scrolled to the top.
     */
    void loadTrackInfo(final AudioItem item, final StreamMetadata result) {
        metadataTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast_1602978711_ac9b86d932.this.removeDialog(3);
                    Podcast_1602978711_ac9b86d932.this.setTrackInfoFrom(item, result);
                    Podcast_1602978711_ac9b86d932.this.trackInfoScrollY = 0;
                    Podcast_1602978711_ac9b86d932.this.showingTrackInfo = true;
                    Podcast_1602978711_ac9b86d932.this.showDialog(2);
                    Podcast_1602978711_ac9b86d932.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Fills the dialog texts. Artist, album and year are always emptied, so those sections stay
     * hidden, and the description always comes from the item.
     */
    private void setTrackInfoFrom(AudioItem audioItem, StreamMetadata trackResult) {
        String shoutcastInfo;
        // Compared by reference with StreamMetadata.empty(). Any other result adds the listener and
        // bitrate block. Example: title "Station" and song "Song A" give "Station", two line
        // separators, then "Song A".
        if (trackResult != null && trackResult != StreamMetadata.empty()) {
            String s = System.getProperty("line.separator");
            // An empty song title leaves only the item title.
            this.trackInfoTitle = trackResult.getSongTitle().length() > 0 ? audioItem.title + s + s + trackResult.getSongTitle() : audioItem.title;
            // A status of 0 reads as offline and any other value as online; each listener or
            // bitrate line ends with a line separator except the last.
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners))).append(s)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners))).append(s)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners))).append(s)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service and starts it at the
     * playlist's current index, or 0 when there is no playlist. Prev and next go through the
     * service only while it plays this playlist; otherwise they just move the playlist's current
     * index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, stepping changes only what this list
                // marks as current and does not touch playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it to SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant is now present
     * and a request is pending, the sound is set through the storage permission step; without the
     * grant the pending values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(permissionRequestCode == -1 || permissionItemPosition == -1)) {
                    setSoundWithPermission(permissionRequestCode, permissionItemPosition);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the auto-play extras, then either
     * asks the manager to load the saved playlist (expandable case) or builds the playlist from
     * resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1602978711_ac9b86d932_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only once, so a value already set is kept.
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getCategoryId(this);
        }
        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must match the one used in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = this.gettingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            // A spinner requested before the menu existed carries over, so onCreateOptionsMenu can
            // start it after recreation.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean isReturningFromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent means no specific track is to be auto-played.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            isReturningFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 applies only to a fresh launch, not to recreation or a return from
        // the notification.
        this.autoPlayFirst = savedInstanceState == null && !isReturningFromNotification;

        // When the manager is already loading or expanding, no new request is sent; only the flags
        // and the spinner are restored.
        if (!Podcast_1602978711_ac9b86d932_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1602978711_ac9b86d932_track_types, R.array.Podcast_1602978711_ac9b86d932_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The saved playlist may be up to 86400000 ms (one day) old; 0 is passed instead
                // while track info is shown or being fetched.
                long maxAgeMillis = (this.showingTrackInfo || isGettingTrackInfo) ? 0 : 86400000;
                Intent intent2 = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.action.LOAD", null, this, Podcast_1602978711_ac9b86d932_PlaylistManager.class);
                intent2.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602978711_ac9b86d932_playlist.json");
                intent2.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent2);
            } else {
                // Non-expandable case: the playlist is built synchronously from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast_1602978711_ac9b86d932/podcast_playlist_33";
                builder = builder.fromResources(this, R.array.Podcast_1602978711_ac9b86d932_track_files, R.array.Podcast_1602978711_ac9b86d932_track_titles, R.array.Podcast_1602978711_ac9b86d932_track_descriptions, R.array.Podcast_1602978711_ac9b86d932_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932_Episode";
                this.playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh launch recomputes them from
            // the resource arrays.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1602978711_ac9b86d932_track_types, R.array.Podcast_1602978711_ac9b86d932_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already in flight keeps its spinner across recreation.
            if (Podcast_1602978711_ac9b86d932_PlaylistManager.isExpanding(this)) {
                beginRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        // The same content ad load is repeated in onDelayedAdLoad.
        AdManager.loadContentAd();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress shown while info is
     * fetched. Both are managed dialogs, so onPrepareDialog refills them on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Podcast_1602978711_ac9b86d932.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Podcast_1602978711_ac9b86d932.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog pdialog = (ProgressDialog) dialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and forgets the item;
                // removeDialog makes the next showDialog(3) build a fresh dialog.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Podcast_1602978711_ac9b86d932.this.metadataTask != null) {
                            Podcast_1602978711_ac9b86d932.this.metadataTask.cancel(true);
                            Podcast_1602978711_ac9b86d932.this.metadataTask = null;
                            Podcast_1602978711_ac9b86d932.this.gettingTrackItem = null;
                            Podcast_1602978711_ac9b86d932.this.removeDialog(3);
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
     * Keeps or removes the share and refresh items. The refresh item is captured for the spinner,
     * and a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (this.showShareAction) {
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

        // needRefreshAction is true only for expandable playlists, so static playlists never show
        // a refresh item.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                beginRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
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
     * Cancels a running info lookup and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat and shuffle items apply the mode without a toast and count as handled only when a
     * playlist exists; otherwise they fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        switch (item.getItemId()) {
            // Opens the episode screen only when the service is on this playlist and the playlist
            // has a current index; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean isPlayingMine = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentTrackIndex = this.playlist.getCurrentIndex();
                    if (isPlayingMine && currentTrackIndex != -1) {
                        Intent gotoIntent = new Intent(this, Podcast_1602978711_ac9b86d932_Episode.class);
                        // With FLAG_ACTIVITY_CLEAR_TOP an Episode screen already
                        // in the task is reused. The playlist is handed over through the pending
                        // slot.
                        gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        gotoIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast_1602978711_ac9b86d932_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(gotoIntent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.refresh:
                // The scroll position is saved first because refreshAdapter restores it once the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.share:
                String msg = "";
                String title;
                // With no active service, the share text describes the playlist's current item.
                // With one, it uses the now-playing text unless that is empty or equals the
                // no_track string, then appends the current item's uri. An empty message falls
                // back to listening_to with the app name.
                if (this.audioService == null || !this.audioService.isActive()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        msg = describeTrack(Podcast_1602978711_ac9b86d932.this.playlist.getCurrentItem());
                    }
                } else {
                    title = this.audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                }
                Intent shareIntent;
                if (msg.length() == 0) {
                    shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)));
                    startActivity(shareIntent);
                    return true;
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", msg);
                startActivity(shareIntent);
                return true;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    return true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    setShuffleMode(shuffleMode2, null);
                    return true;
                }
                break;
            // Stop from the menu counts as handled even when no service is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so the list reopens at the same row.
        saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * For id 2, copies the stored texts into the info view, hides empty sections and restores the
     * scroll. For id 3, starts the matching lookup: live streams use StreamInfoTask unless the uri
     * equals lastBadHtml, assets open a file descriptor under the playlist folder, and other items
     * use UrlInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled when the dialog is not meant to be shown or its view has not
                // been inflated yet.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = this.trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = this.getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Every section follows the same rule: hidden (GONE) when
                    // its text is null or empty, shown (VISIBLE) otherwise.
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View divider = this.trackInfoView.findViewById(R.id.album_line);
                    TextView headingTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (headingTextView != null) {
                            headingTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (headingTextView != null) {
                            headingTextView.setText(this.trackInfoAlbum);
                            headingTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView bodyTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (bodyTextView != null) {
                            bodyTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (bodyTextView != null) {
                            bodyTextView.setText(this.trackInfoShoutcast);
                            bodyTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the scroll view's queue, so the scroll runs after the new
                            // description text has been applied.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Podcast_1602978711_ac9b86d932.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // With no item there is nothing to fetch, and the failure runnable is posted
                // instead.
                AudioItem audioItem = this.gettingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (this.isNewHtml(audioItem.uri)) {
                            this.gettingTrackItem = audioItem;
                            Podcast_1602978711_ac9b86d932_StreamInfoCallback callback = new Podcast_1602978711_ac9b86d932_StreamInfoCallback(this, audioItem);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            this.metadataTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        this.loadTrackInfo(audioItem, StreamMetadata.empty());
                        return;
                    }
                    this.gettingTrackItem = audioItem;
                    Podcast_1602978711_ac9b86d932_TrackInfoCallback callback = new Podcast_1602978711_ac9b86d932_TrackInfoCallback(this, audioItem);
                    // Assets are read through a file descriptor from the app's assets; any other
                    // item is read from its uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.metadataTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            String soundFolder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder, else the bare uri. Example: folder
                            // "Podcast_1602978711_ac9b86d932/podcast_playlist_33" and uri
                            // "ep1.mp3" give
                            // "Podcast_1602978711_ac9b86d932/podcast_playlist_33/ep1.mp3".
                            String assetPath = soundFolder != null && !"".equals(soundFolder) ? soundFolder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending task is cleared and the
                            // basic info runnable is posted in place of a lookup.
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.gettingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Podcast_1602978711_ac9b86d932_BasicInfoRunnable(this, audioItem));
                            }
                            return;
                        }
                    }
                    UrlInfoTask urlTask = new UrlInfoTask(callback);
                    this.metadataTask = urlTask;
                    urlTask.execute(new String[]{audioItem.uri});
                    return;
                }
                if (this.handler != null) {
                    this.handler.post(new Podcast_1602978711_ac9b86d932_TrackInfoFailedRunnable(this));
                }
                return;
            default:
                return;
        }
    }

    /**
     * goto_current_track is visible under the same rule onOptionsItemSelected checks before
     * opening the episode screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean canGotoCurrentTrack = false;
            if (!(this.playlist == null || this.audioService == null)) {
                boolean isPlayingMine = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrackIndex = this.playlist.getCurrentIndex();
                if (isPlayingMine && currentTrackIndex != -1) {
                    canGotoCurrentTrack = true;
                }
            }
            currentTrackItem.setVisible(canGotoCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 match setSoundWithPermission's types and map to sound types 1, 2 and 4.
     * An empty or denied result does nothing. The pending values are cleared in every case,
     * including codes this class did not issue.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSoundFromItem(this.permissionItemPosition, 1);
                        break;
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSoundFromItem(this.permissionItemPosition, 2);
                        break;
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setSoundFromItem(this.permissionItemPosition, 4);
                        break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionItemPosition = -1;
    }

    /**
     * AdManager.onActivityRestart is called only for expandable playlists.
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
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, lookup, refresh and status state for onCreate to restore. The open info
     * dialog's scroll is read from its view here; when no dialog is shown, no scroll value is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Read from the live view, since the field alone would miss scrolling done since the
        // dialog opened.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio and cache services unless they are already bound or binding, and registers
     * the four receivers, each only while its field is null, so a repeated onStart does not
     * register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        // The binding flag stops a second bind while the first
        // connection is still pending.
        if (!(this.audioServiceBound || this.audioServiceBinding)) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!(this.audioCacheBound || this.audioCacheBinding)) {
            this.audioCacheBinding = true;
            Intent cacheIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.setActiveFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast_1602978711_ac9b86d932_cache.dat");
        }


        // Each receiver field is set right after registering and nulled right after unregistering
        // in onStop, so the null check tells whether it is registered.
        if (this.audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Tears down in order: saves the playlist when the manager is idle, cancels the sync, unbinds
     * the player, detaches the cache from the adapter, requests a cache save, unbinds the cache,
     * unregisters every receiver, forgets cached views and ends the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding; an expansion started here was
        // already asked to save.
        if (this.playlistExpandable && !Podcast_1602978711_ac9b86d932_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // Cancelling makes the background loop stop at its next isCancelled check and suppresses
        // the redraw in onPostExecute.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The binding flag is cleared too, so the next onStart binds again.
        if (this.audioServiceBound) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        // Detached before the cache is unbound, so the adapter no longer reads the service once
        // the reference is cleared below.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Called while audioCacheService still holds the bound service; the field is cleared only
        // after unbinding.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.audioCacheBound) {
            unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
            this.audioCacheService = null;
        }

        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        // The refresh item is rebuilt with the menu, so any running spinner is ended here.
        endRefreshSpinner();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1602978711_ac9b86d932_activity_title);
    }

    /**
     * The audio_main layout provides the list, seek bar, time and title views this class looks up
     * by id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no colour was found, so the previous swatch stays.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColorSecondary) {
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the long-press menu for one row; the group id picks the action in
     * onContextItemSelected and every item id is the row position. Remote tracks not yet
     * downloaded get download, cancel, stream, pause, stop and rewind entries by cache status.
     * Other tracks get play, pause, stop, rewind and delete by playlist state. These entries
     * appear only while the cache service is bound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem selectedItem = this.playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                boolean isMyPlaylistPlaying;
                boolean isSelectedItemShowing;
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.isLocalFile() && !this.audioCacheService.hasCachedFile(selectedItem.uri)) {
                    if (downloadMenuEnabled) {
                        String downloadUri = selectedItem.uri;
                        CacheItem.CacheStatus downloadStatus;
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing; download-and-play is also hidden while it streams.
                        boolean canDownload = audioCacheService != null
                                && (downloadStatus = audioCacheService.getStatus(downloadUri)) != CacheItem.CacheStatus.QUEUED
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                                && downloadStatus != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(selectedItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String cancelUri = selectedItem.uri;
                    boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(cancelUri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUri = selectedItem.uri;
                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(streamUri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as showing only when the service is on this playlist and the
                    // row is the playlist's current index.
                    isMyPlaylistPlaying = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    isSelectedItemShowing = isMyPlaylistPlaying && this.playlist.isCurrentIndex(position);
                    if (isSelectedItemShowing && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // For the current track, stop appears while it plays or is paused, and rewind
                    // once the position is above 0. Otherwise rewind appears when the cache holds
                    // saved progress above 0.
                    if (isSelectedItemShowing && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isMyPlaylistPlaying = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    isSelectedItemShowing = isMyPlaylistPlaying && this.playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playbackState = this.playlist.state;
                    // Play is hidden only when this row is the current track of the playing
                    // playlist and the playlist state is Playing.
                    if (!isSelectedItemShowing || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isSelectedItemShowing) {
                        // Pause appears while Playing or Preparing; stop appears in every state
                        // except Stopped.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (selectedItem != null && this.audioCacheService.hasCachedFile(selectedItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Opens the episode screen for the row after AdManager.runAfterAd. The playlist goes through
     * the manager's shared slot and the index as TRACK_INDEX; negative indexes are ignored.
     */
    @Override
    public void onEpisodeClick(int itemIndex) {
        if (itemIndex >= 0) {
            Intent detailIntent = new Intent(this, Podcast_1602978711_ac9b86d932_Episode.class);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra("TRACK_INDEX", itemIndex);
            Podcast_1602978711_ac9b86d932_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdManager.runAfterAd(this, new IntentRunnable(this, detailIntent));
        }
    }

    // The group id of a context menu item selects the action, the item id is the track index.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item and calls showDialog(3); onPrepareDialog then starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.gettingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent startIntent;
        switch (groupId) {
            // Groups 1 to 3 need their allow flag, then the write-settings grant; without the
            // grant the system settings screen is requested first, and the sound is set on return.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsThenSet(1, itemId);
                }
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsThenSet(2, itemId);
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsThenSet(3, itemId);
                }
                return true;
            // A track description that comes back empty falls back to listening_to with the app
            // name.
            case 4:
                if (this.shareEnabled) {
                    String msg = "";
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            msg = describeTrack(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
                            }
                            startIntent = new Intent("android.intent.action.SEND");
                            startIntent.setType("text/plain");
                            startIntent.putExtra("android.intent.extra.TEXT", msg);
                        } else {
                            startIntent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        startIntent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (startIntent != null) {
                        startActivity(startIntent);
                    }
                }
                return true;
            // Download and play: a PendingIntent that plays this index is built and given to the
            // cache service, directly when bound, otherwise through a DOWNLOAD intent with
            // AUTOPLAY set. Local items and live streams are ignored.
            case 11:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        // A new code per request keeps the PendingIntents for different tracks
                        // apart.
                        int downloadNotificationId = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, this.playlist, itemId, item2.title, downloadNotificationId);
                        if (playIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item2.uri, false, true, playIntent);
                            } else {
                                Intent dlAndPlayIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlAndPlayIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", item2.uri);
                                dlAndPlayIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                                dlAndPlayIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", playIntent);
                                startService(dlAndPlayIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Download only: the same route without a play intent, with AUTOPLAY false when sent
            // by intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null && item3.isRemote() && !item3.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item3.uri, false);
                            return true;
                        }
                        Intent dlOnlyIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        dlOnlyIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", item3.uri);
                        dlOnlyIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                        startService(dlOnlyIntent);
                    }
                }
                return true;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null) {
                        this.audioCacheService.cancelDownload(item4.uri);
                    }
                }
                return true;
            // Stream and play both start the track through playTrackAt, which resumes from the
            // cached position when one is stored.
            case 14:
            case 15:
                this.playTrackAt(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the current track of this playlist in the service; for
            // any other row they do nothing.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            // Rewind: for the current track, seeks the player to 0 and clears the saved progress;
            // for other rows, only clears the saved progress. The list redraws when either
            // happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean isDirty = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        isDirty = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        isDirty = true;
                    }
                    if (isDirty) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Delete goes to the bound cache service directly, or through a DELETE intent carrying
            // the uri when the service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item5.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", item5.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
}
