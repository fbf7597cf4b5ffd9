package com.ixlerel.dev33120.app971323;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The player. Screens bind it with START, hand it their Playlist object and send PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS by intent. It plays the playlist's current track with MediaPlayer, keeps that
 * playlist's current index and state, and reports state, position, track, now-playing text and
 * errors through local broadcasts. While playing it is in the foreground with a notification that
 * opens the podcast's screen.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener
{
    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    public static final String ACTION_START = "com.ixlerel.dev33120.app971323.audio.action.START";
    public static final String ACTION_PLAY = "com.ixlerel.dev33120.app971323.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.ixlerel.dev33120.app971323.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.ixlerel.dev33120.app971323.audio.action.STOP";
    public static final String ACTION_NEXT = "com.ixlerel.dev33120.app971323.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.ixlerel.dev33120.app971323.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev33120.app971323.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = "com.ixlerel.dev33120.app971323.extra.SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.ixlerel.dev33120.app971323.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.ixlerel.dev33120.app971323.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev33120.app971323.extra.SEEK_POSITION";
    public static final String EXTRA_FILE = "com.ixlerel.dev33120.app971323.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev33120.app971323.broadcast.ERROR";

    /** The extra that the playlist screens read to tell a notification tap from a fresh launch. */
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 971323;
    private static final long POSITION_INTERVAL_MS = 1000L;
    private static final Pattern FEED_STEM = Pattern.compile("Podcast_\\d+_[0-9a-f]+");
    /** The audio cache's file that the screens make active; its map is looked up by this name. */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    /** The running instance, for the PlaylistManagers' static calls from their worker threads. */
    private static volatile AudioService instance;

    /** Player type tag that screens set (always 2) and STATE_CHANGED carries. */
    public int playerType;
    /** Read only outside: the state and the index of the track in the service playlist. */
    public PlaybackState playbackState = PlaybackState.Stopped;
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean localSource;
    /** Downloaded copies in the audio cache are played instead of streaming; see setActive. */
    private boolean useCache;
    /** The uri the player was given, to tell the same track in another list from a new one. */
    private String playerUri;
    private int pendingSeek;
    /** A self-contained PLAY that waits for its playlist to be loaded. */
    private Intent pendingPlay;
    private String managerPrefix;
    private String lastNowPlayingText;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (playbackState == PlaybackState.Playing)
            {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        instance = null;
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /** START and PLAY intents both bind; binding only hands out the binder. */
    @Override
    public IBinder onBind(Intent intent)
    {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
            {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null && playlist.previous())
            {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    // ---- the PlaylistManagers' hooks (worker threads; the service may not be running) ----

    /** A saved playlist was loaded: a PLAY that waits for it plays now. */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = instance;
        if (service == null || loaded == null) { return; }
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Intent play = service.pendingPlay;
                if (play != null && loaded.id != null && loaded.id.equals(play.getStringExtra(EXTRA_PLAYLIST_ID)))
                {
                    service.pendingPlay = null;
                    service.setPlaylist(loaded);
                    service.play(play);
                }
            }
        });
    }

    /**
     * The playlist is being replaced by its expanded form. A stopped service lets go of the old
     * instance, so the screens hand over the expanded one.
     */
    public static void onPlaylistExpanded(final Playlist old)
    {
        final AudioService service = instance;
        if (service == null || old == null) { return; }
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (service.playbackState == PlaybackState.Stopped && old.isSamePlaylist(service.playlist))
                {
                    service.playlist = null;
                }
            }
        });
    }

    // ---- what the screens call on the bound service ----

    public void setPlaylist(Playlist playlist)
    {
        // Another instance of the list in play takes over its current index and state.
        if (playlist != null && this.playlist != null && playlist != this.playlist && playlist.isSamePlaylist(this.playlist))
        {
            playlist.setCurrentIndex(this.playlist.getCurrentIndex());
            playlist.state = this.playlist.state;
        }
        this.playlist = playlist;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Switches the use of the audio cache for this playlist's tracks on or off. */
    public void setActive(boolean active)
    {
        useCache = active;
    }

    /** The track being played, or the empty item when there is none; never null. */
    public AudioItem getCurrentItem()
    {
        AudioItem item = playlist != null && playlist.isValidIndex(currentTrackIndex) ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    /** Position in ms, -1 when there is none. */
    public int getCurrentPosition()
    {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration of the prepared track in ms, 0 when none is prepared. */
    public int getDuration()
    {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public PlaybackState getPlaybackState()
    {
        return playbackState;
    }

    public int getPlayerType()
    {
        return playerType;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isPlaying()
    {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return playbackState == PlaybackState.Stopped;
    }

    /** The current track is read from the network. */
    public boolean isStreaming()
    {
        return playbackState != PlaybackState.Stopped && !localSource;
    }

    /** The current track is read from a local file or an asset. */
    public boolean isPlayingLocalFile()
    {
        return playbackState != PlaybackState.Stopped && localSource;
    }

    /** A track is loaded or playing, so there is a now-playing text to share. */
    public boolean isActive()
    {
        return playbackState != PlaybackState.Stopped && playlist != null && playlist.isValidIndex(currentTrackIndex);
    }

    /** The current track's title, or the no_track text. */
    public String getNowPlayingText()
    {
        if (!isActive()) { return getString(R.string.no_track); }
        AudioItem item = getCurrentItem();
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public void seekTo(int ms)
    {
        if (player != null && prepared)
        {
            player.seekTo(ms);
        }
        else
        {
            pendingSeek = ms;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setShuffleMode(Playlist.ShuffleMode shuffleMode)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    // ---- playback ----

    /**
     * TRACK_INDEX indexes the playlist handed over before. A PLAY naming another playlist by
     * PLAYLIST_ID fires its PLAYLIST_LOAD_INTENT and waits for onPlaylistLoaded. The paused track
     * resumes.
     */
    private void play(Intent intent)
    {
        pendingPlay = null;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (intent.hasExtra(EXTRA_PLAYLIST_MANAGER_PREFIX))
        {
            managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        }
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null)
            {
                pendingPlay = intent;
                String title = intent.getStringExtra(EXTRA_TITLE);
                startForeground(NOTIFICATION_ID, buildNotification(title != null ? title : getString(R.string.app_name)));
                try
                {
                    loadIntent.send();
                    return;
                }
                catch (PendingIntent.CanceledException e)
                {
                    pendingPlay = null;
                    stopForeground(true);
                }
            }
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        if (playlist == null || !playlist.isValidIndex(index))
        {
            broadcastError(getString(R.string.audio_no_track_to_play));
            return;
        }
        boolean hasSeek = intent.hasExtra(EXTRA_SEEK_TO);
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        if (player != null && index == currentTrackIndex && playlist.getItem(index).uri.equals(playerUri) && playbackState != PlaybackState.Stopped)
        {
            if (hasSeek) { seekTo(seek); }
            if (playbackState == PlaybackState.Paused)
            {
                playlist.setCurrentIndex(index);
                if (prepared)
                {
                    player.start();
                    setState(PlaybackState.Playing);
                }
                else
                {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        playTrack(index, seek);
    }

    private void playTrack(int index, int seek)
    {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);

        AudioItem item = playlist.getItem(index);
        pendingSeek = seek;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        setState(PlaybackState.Preparing);
        try
        {
            if (item.isAsset())
            {
                String path = item.uri.contains("/") || playlist.folder == null ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                localSource = true;
            }
            else
            {
                String cached = useCache && item.isRemote() ? getCachedPath(item.uri) : null;
                player.setDataSource(cached != null ? cached : item.uri);
                localSource = cached != null || !item.isRemote();
            }
            playerUri = item.uri;
            player.prepareAsync();
        }
        catch (Exception e)
        {
            fail(item, e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (mp != player) { return; }
        prepared = true;
        if (pendingSeek > 0)
        {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        // A PAUSE that came while preparing keeps the track prepared but silent.
        if (playbackState == PlaybackState.Preparing)
        {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** At the end of a track the next one follows by the playlist's repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player) { return; }
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
        {
            playTrack(playlist.getCurrentIndex(), 0);
        }
        else
        {
            stop();
        }
    }

    /** A seek has landed: the screens get the new position. */
    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        if (mp == player)
        {
            broadcastPosition();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player)
        {
            fail(getCurrentItem(), "MediaPlayer error " + what + "/" + extra);
        }
        return true;
    }

    private void pause()
    {
        if (playbackState == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (playbackState == PlaybackState.Preparing)
        {
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        pendingPlay = null;
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void fail(AudioItem item, String reason)
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_cannot_play, item.title != null && item.title.length() > 0 ? item.title : item.uri) + (reason != null ? " (" + reason + ")" : ""));
    }

    /** The downloaded file of a remote track in the audio cache, or null. */
    private static String getCachedPath(String uri)
    {
        AudioCacheMap map = AudioCacheService.getCacheMap(AUDIO_CACHE_FILE);
        String path = map != null && map.isCached(uri) ? map.getPathForKey(uri) : "";
        return path.length() > 0 && new File(path).isFile() ? path : null;
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        prepared = false;
    }

    // ---- state, broadcasts and the notification ----

    private void setState(PlaybackState state)
    {
        playbackState = state;
        if (playlist != null)
        {
            playlist.state = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist != null && playlist.getCurrentItem() != null)
        {
            intent.putExtra(EXTRA_CURRENT_ITEM, playlist.getCurrentItem());
        }
        broadcastManager.sendBroadcast(intent);

        String text = getNowPlayingText();
        if (!text.equals(lastNowPlayingText))
        {
            lastNowPlayingText = text;
            broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }

        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing)
        {
            handler.post(positionUpdater);
            startForeground(NOTIFICATION_ID, buildNotification(text));
        }
        else if (state == PlaybackState.Paused)
        {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification(text));
        }
        else if (state == PlaybackState.Stopped)
        {
            stopForeground(true);
        }
    }

    private void broadcastPosition()
    {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification(String text)
    {
        Intent open = new Intent();
        open.setClassName(this, getScreenClassName());
        open.putExtra(EXTRA_FROM_NOTIFICATION, true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist != null && playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(playbackState == PlaybackState.Playing)
                .build();
    }

    /**
     * The playing podcast's screen: the dashboard's entry for the feed whose class-name stem is in
     * the playlist's owner names, its id or folder, or the manager prefix.
     */
    private String getScreenClassName()
    {
        String[] names = playlist != null
                ? new String[] { playlist.activityName, playlist.activityClassName, managerPrefix, playlist.id, playlist.folder }
                : new String[] { managerPrefix };
        String[] screens = getResources().getStringArray(R.array.activity_000_classes);
        for (String name : names)
        {
            Matcher m = name != null ? FEED_STEM.matcher(name) : null;
            if (m != null && m.find())
            {
                for (String screen : screens)
                {
                    if (screen.endsWith("." + m.group()))
                    {
                        return screen;
                    }
                }
            }
        }
        return Dashboard_000.class.getName();
    }
}
