/*
 * Drives AudioService under Robolectric the way a screen does. It binds to the service, hands it a
 * three-episode playlist built from resources, then sends action intents and advances the main
 * looper's clock to stand for playback time. Every local broadcast the service sends for state,
 * position, track, now-playing text and errors is recorded in order, so tests can check both the
 * service's getters and the broadcast history. The podcast host is started once per class because
 * the playlist URIs point at it. AppHost is rebuilt for each test, and its idle() runs pending
 * work after each step.
 */
package com.ixlerel.dev33120.app971323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order by the receiver registered in bindLikeAScreen. It holds every
     * broadcast since the test began, and states() and last() read from it.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AppHost host;
    private static PodcastHost podcastHost;
    /**
     * Assigned by the ServiceConnection callback, which runs only once host.idle() processes the
     * bind, so it is null before that.
     */
    private AudioService service;
    private Playlist playlist;

    @BeforeClass
    public static void startPodcastHost() throws Exception {
        podcastHost = PodcastHost.start();
    }

    @AfterClass
    public static void stopPodcastHost() {
        podcastHost.stop();
    }

    @Before
    public void bindLikeAScreen() throws Exception {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Only these five actions under the broadcast namespace are recorded; any other broadcast
        // the service sends is ignored.
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" })
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast." + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent start = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, app, AudioService.class);
        start.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Casting to ServiceBinder and dereferencing serviceRef gives the live service
                // instance, so the tests can call its methods directly.
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the queued bind so that service is set before setPlaylist below; without it,
        // service would still be null.
        host.idle();
        // the feed of Podcast_1602964820_bee006afa3 on the podcast host: three episodes of 1 s
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast_1602964820_bee006afa3_playlist";
        builder.activityName = "com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3";
        playlist = builder.fromResources(app, R.array.Podcast_1602964820_bee006afa3_track_files, R.array.Podcast_1602964820_bee006afa3_track_titles,
                R.array.Podcast_1602964820_bee006afa3_track_descriptions, R.array.Podcast_1602964820_bee006afa3_track_types).build();
        // Guards the tests that index items 0 to 2.
        assertEquals(3, playlist.size());
        service.setPlaylist(playlist);
        // Sets the field to the same type that the START extra carried.
        service.playerType = 2;
    }

    /**
     * Starts the service with the given action and returns after host.idle(), so the effects are
     * visible at once. A negative trackIndex sends no extras, which is how PAUSE, STOP and NEXT
     * are sent.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action." + action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        }
        app.startService(intent);
        host.idle();
    }

    private void play(int ms) {
        // Advances the main looper's clock by ms and fires the delayed callbacks due in that span,
        // such as position ticks and track completion. For example, play(500) after PLAY leaves
        // the position at 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.idle();
    }

    /**
     * Collects the STATE extra of every STATE_CHANGED broadcast, oldest first.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE"));
        return states;
    }

    /**
     * Returns the latest broadcast whose action ends with the given suffix, or null if none has
     * arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith(action))
                found = intent;
        return found;
    }

    @Test
    public void playOfATrackPreparesThenPlaysThatTrack() {
        send("PLAY", 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent state = last("STATE_CHANGED");
        assertEquals(2, state.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0));
        AudioItem item = state.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
        assertEquals(playlist.getItem(1).uri, item.uri);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        // 1000 ms because each episode on the host lasts 1 s.
        assertEquals(1000, service.getDuration());
        assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
    }

    @Test
    public void pauseHoldsThePositionAndPlayResumes() {
        send("PLAY", 0);
        play(500);
        send("PAUSE", -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        int paused = service.getCurrentPosition();
        // 500 ms of clock time while playing puts the position at exactly 500.
        assertEquals(500, paused);
        // A further 1000 ms while paused must leave the position unchanged.
        play(1000);
        assertEquals(paused, service.getCurrentPosition());
        send("PLAY", 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        play(300);
        // Resuming from 500 and playing 300 ms more gives 500 + 300 = 800.
        assertEquals(800, service.getCurrentPosition());
    }

    @Test
    public void aSeekLandsAndIsBroadcast() {
        send("PLAY", 2);
        // Called on the service directly rather than by intent; the idle that follows delivers the
        // POSITION_CHANGED broadcast.
        service.seekTo(700);
        host.idle();
        assertEquals(700, service.getCurrentPosition());
        Intent position = last("POSITION_CHANGED");
        assertEquals(700, position.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0));
        assertEquals(playlist.getItem(2).uri, position.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE"));
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        // With ONE_TRACK, track 1 ends after 1000 ms and starts again, so the index stays at 1.
        play(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // NEXT moves from 1 to 2. When track 2 ends, ALL_TRACKS wraps the index to 0.
        send("NEXT", -1);
        play(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(0, last("TRACK_CHANGED").getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1));
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfTheListWithRepeatOffStops() {
        send("PLAY", 1);
        // With no repeat mode set, track 1 ending after 1000 ms moves on to track 2. When track 2,
        // the last one, ends, playback stops.
        play(1000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        play(1000);
        assertEquals("Stopped", states().get(states().size() - 1));
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void stopEndsPlaybackAndTheForegroundNotification() {
        send("PLAY", 0);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        send("STOP", -1);
        assertEquals("Stopped", states().get(states().size() - 1));
        // After STOP the service reports a position of -1.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anUnplayableSourceBroadcastsAnError() {
        // the host serves the feed itself at this URL: text, not audio
        playlist.getItem(0).uri = playlist.getItem(0).uri.replaceFirst("[^/]*$", "feed.xml");
        playlist.getItem(0).title = "notes";
        send("PLAY", 0);
        String message = last("ERROR").getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
        // startsWith allows further text after the formatted resource string. The message is also
        // passed as the assertion's failure text.
        assertTrue(message, message.startsWith(service.getString(R.string.audio_cannot_play, "notes")));
        // Preparing is followed directly by Stopped, with no Playing in between.
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
    }

    @Test
    public void theNotificationOpensThePodcastsScreen() {
        send("PLAY", 0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // getSavedIntent returns the intent wrapped by the notification's content PendingIntent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aSelfContainedPlayReloadsItsPlaylistAndPlaysIt() throws Exception {
        String stem = "Podcast_1602964820_bee006afa3";
        // Saves the playlist to JSON, then clears the service's playlist, so the PLAY below can
        // only succeed by reloading through PLAYLIST_LOAD_INTENT.
        new Playlist.PlaylistLoader(playlist).save(app, stem + "_playlist.json");
        service.setPlaylist(null);
        Intent play = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", 2);
        play.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        play.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        play.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1602964820_bee006afa3_PlaylistManager.getActionPrefix());
        play.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", "Podcast 1");
        play.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, Podcast_1602964820_bee006afa3_PlaylistManager.createLoadIntent(app, stem + "_playlist.json"), 0));
        app.startService(play);
        // Polls for up to 10 s, because loading and preparing run asynchronously.
        host.waitFor(() -> service.isPlaying(), 10000);
        // assertNotSame proves the service built a new Playlist instance instead of reusing the
        // original.
        assertNotSame(playlist, service.getPlaylist());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(playlist.getItem(2).uri, service.getCurrentItem().uri);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackTheCacheHoldsPlaysFromItsDownloadedFile() throws Exception {
        String uri = playlist.getItem(0).uri;
        // the downloaded copy: a WAV of 2 s, 8 kHz 8-bit mono, so its duration tells it from the host's
        File copy = new File(app.getFilesDir(), "episode.wav");
        // A 44-byte header plus 16000 data bytes. At 8000 samples/s, one byte per sample and one
        // channel, that is 8000 bytes/s, so 16000 bytes last 2 s. The data bytes are left at zero.
        ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + 16000, the file length minus 8. The fmt chunk is 16 bytes long:
        // format 1 (PCM), 1 channel, 8000 Hz, a byte rate of 8000, a block align of 1 and 8 bits
        // per sample, followed by a data chunk of 16000 bytes.
        wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(16000);
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write(wav.array());
        }
        AudioCacheMap map = new AudioCacheMap(16, null);
        // Maps the episode's remote URI to the local copy and sets its flag.
        map.setTargetPath(uri, copy.getPath());
        map.setFlag(uri, true);
        // Installs the map under audio_cache.dat; the finally block removes it so other tests see
        // no cache.
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        try {
            service.setActive(true);
            send("PLAY", 0);
            assertTrue(service.isPlaying());
            assertTrue(service.isPlayingLocalFile());
            assertFalse(service.isStreaming());
            // 2000 ms, not 1000, proves the service played the local 2 s copy and not the 1 s
            // episode on the host.
            assertEquals(2000, service.getDuration());
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }
}
