/*
 * Exercises the 33 Podcast_*_PlaylistManager services through actions named per podcast,
 * collecting their local broadcasts to check expand, save, load, cancel and error reporting. It
 * separately checks Playlist's next and previous under the repeat and shuffle modes. Managers are
 * found by scanning the source file names, and each one's static playlist getter and setter are
 * found by reflection on their signatures. Before EXPAND or SAVE, a test seeds that static
 * playlist with an empty list carrying its folder, then reads the result back through the getter.
 * FeedOverride redirects one manager's feed to a URL chosen by the test.
 */
package com.ixlerel.dev33120.app971323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The PlaylistManagers as the screens use them: intents to the service, answers as local
 * broadcasts, the feeds fetched from the podcast host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.ixlerel.dev33120.app971323";
    /**
     * All request and broadcast extras share this prefix, for example EXTRA + "STATUS".
     */
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";
    /**
     * The podcast used by the single-manager tests.
     */
    private static final String ID = "1603634635_e1537ff324";
    private static PodcastHost podcastHost;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every listen() call registers another receiver that appends here. send() returns only the
     * entries added after it starts.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AppHost host;

    @BeforeClass
    public static void startPodcastHost() throws Exception {
        podcastHost = PodcastHost.start();
    }

    @AfterClass
    public static void stopPodcastHost() {
        podcastHost.stop();
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPodcastFromTheHost() throws Exception {
        // The number of manager source files found on disk.
        assertEquals(33, managerIds().size());
        for (String id : managerIds()) {
            listen(id);
            setSeed(id, seed(id));
            // SAVE_AFTER_EXPANDING makes one request yield two broadcasts: EXPANDED, then SAVED.
            Intent expand = request(id, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            expand.putExtra(EXTRA + "FILES_RES_ID", array(id, "files")).putExtra(EXTRA + "TITLES_RES_ID", array(id, "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(id, "descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(id, "types"));
            List<Intent> answers = send(expand, 2);
            // The id is passed as the assertion message so that a failure names the manager.
            assertEquals(id, broadcast(id, "PLAYLIST_EXPANDED"), answers.get(0).getAction());
            assertEquals(id, broadcast(id, "PLAYLIST_SAVED"), answers.get(1).getAction());

            Playlist expanded = current(id);
            String title = app.getString(app.getResources().getIdentifier("Podcast_" + id + "_activity_title", "string", PKG));
            // Counts the .wav files in that podcast's stub folder, relative to the working
            // directory; this is the expected number of episodes.
            int episodes = new File("stubs/podcast-host/Podcast_" + id).list((dir, name) -> name.endsWith(".wav")).length;
            assertEquals(id, episodes, expanded.size());
            for (int k = 1; k <= episodes; k++) {
                // Episode URIs follow baseUrl/Podcast_<id>/episode<k>.wav, with k starting at 1.
                int index = expanded.indexOfUri(PodcastHost.baseUrl() + "/Podcast_" + id + "/episode" + k + ".wav");
                assertTrue(id + " episode " + k, index >= 0);
                assertEquals(title + ", episode " + k, expanded.getItem(index).title);
                assertTrue(expanded.getItem(index).isRemote());
            }

            // Clears the static playlist so that LOAD must read the saved file instead of
            // returning the expanded list.
            setSeed(id, null);
            Intent loaded = send(request(id, "LOAD"), 1).get(0);
            assertEquals(id, broadcast(id, "PLAYLIST_LOADED"), loaded.getAction());
            Playlist reloaded = current(id);
            // The screens' owner check and asset playback read these after EXPAND and LOAD.
            assertEquals(id, seed(id).activityName, reloaded.activityName);
            assertEquals(id, seed(id).folder, reloaded.folder);
            assertEquals(expanded.size(), reloaded.size());
            for (int i = 0; i < expanded.size(); i++) {
                assertEquals(expanded.getUri(i), reloaded.getUri(i));
                assertEquals(expanded.getItem(i).title, reloaded.getItem(i).title);
                assertEquals(expanded.getItem(i).date, reloaded.getItem(i).date);
            }
        }
    }

    @Test
    public void loadReportsAMissingOrStaleFileAsNotLoaded() throws Exception {
        listen(ID);
        // A file name that does not exist answers with PLAYLIST_NOT_LOADED and a status of
        // NOT_FOUND.
        Intent missing = send(request(ID, "LOAD").putExtra(EXTRA + "FILENAME", "Podcast_none.json"), 1).get(0);
        assertEquals(broadcast(ID, "PLAYLIST_NOT_LOADED"), missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        setSeed(ID, seed(ID));
        assertEquals(broadcast(ID, "PLAYLIST_SAVED"), send(request(ID, "SAVE"), 1).get(0).getAction());
        Thread.sleep(50);
        // After the 50 ms sleep, the saved file is older than the 10 ms MAX_AGE, so the load
        // reports STALE.
        Intent stale = send(request(ID, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), 1).get(0);
        assertEquals(broadcast(ID, "PLAYLIST_NOT_LOADED"), stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpandWhoseFeedIsStillDownloading() throws Exception {
        // Port 0 picks a free port on loopback with a backlog of 1. The server accepts the
        // connection but never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            CountDownLatch connected = new CountDownLatch(1);
            List<Socket> held = new ArrayList<Socket>();
            Thread acceptor = new Thread(() -> {
                try {
                    Socket socket = silent.accept();
                    // The socket is kept open so the client keeps waiting, and it is closed at the
                    // end.
                    held.add(socket);
                    // the request line has come: the client is connected and waits for the answer
                    socket.getInputStream().read();
                    connected.countDown();
                } catch (Exception ignored) {
                }
            });
            acceptor.start();
            FeedOverride.url = "http://127.0.0.1:" + silent.getLocalPort() + "/feed.xml";
            FeedOverride manager = Robolectric.buildIntentService(FeedOverride.class).create().get();
            listen(ID);
            setSeed(ID, seed(ID));
            // onHandleIntent runs on its own thread because it blocks on the unanswered request;
            // CANCEL then arrives through onStartCommand on the test thread.
            Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent()));
            worker.start();
            assertTrue(connected.await(10, TimeUnit.SECONDS));
            manager.onStartCommand(request(ID, "CANCEL"), 0, 2);
            worker.join(10000);
            // Idling the main looper delivers the queued local broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one broadcast: the cancel error, with no EXPANDED before it.
            assertEquals(1, broadcasts.size());
            assertEquals(broadcast(ID, "ERROR"), broadcasts.get(0).getAction());
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            for (Socket s : held) s.close();
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        Podcast_1603634635_e1537ff324_PlaylistManager manager = Robolectric.buildIntentService(Podcast_1603634635_e1537ff324_PlaylistManager.class).create().get();
        listen(ID);
        setSeed(ID, seed(ID));
        // A CANCEL arrives before any expand; the expand that follows must still report
        // CANCELLED_EXPANDING, and only once.
        manager.onStartCommand(request(ID, "CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFeedTheHostDoesNotServeEndsInAnExpandError() throws Exception {
        // No Podcast_none folder exists on the host, so fetching the feed fails.
        FeedOverride.url = PodcastHost.baseUrl() + "/Podcast_none/feed.xml";
        FeedOverride manager = Robolectric.buildIntentService(FeedOverride.class).create().get();
        listen(ID);
        setSeed(ID, seed(ID));
        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals(broadcast(ID, "ERROR"), broadcasts.get(0).getAction());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The request carried a FILENAME, but the error broadcast has none.
        assertNull(broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        String[] three = { "a.mp3", "b.mp3", "c.mp3" };
        // The same three names serve as files, titles and descriptions, each with type "asset".
        Playlist playlist = new Playlist.PlaylistBuilder(app).addTracks(three, three, three, new String[] { "asset", "asset", "asset" }).build();
        playlist.setCurrentIndex(2);
        // At the last index with no repeat mode set, a MANUAL next returns false and the index
        // stays at 2.
        assertTrue(!playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK with COMPLETED keeps the index at 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps 2 to 0, and previous then wraps 0 back to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Over 20 shuffled steps, each next must land on a valid index different from the one
        // before.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceReason.MANUAL);
            assertTrue(playlist.getCurrentIndex() != before && playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }

    /** The e1537ff324 manager with its feed entry replaced by another URL. */
    public static class FeedOverride extends Podcast_1603634635_e1537ff324_PlaylistManager {
        /**
         * Read by the getResources override, so it must be set before the service is built.
         */
        static String url;

        @Override
        public Resources getResources() {
            Resources real = super.getResources();
            // Wraps the real resources. Only the track-files array is replaced, by a one-element
            // array holding url.
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Podcast_1603634635_e1537ff324_track_files ? new String[] { url } : real.getStringArray(id);
                }
            };
        }
    }

    private Intent expandIntent() {
        return request(ID, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(ID, "files")).putExtra(EXTRA + "TITLES_RES_ID", array(ID, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(ID, "descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(ID, "types"));
    }

    private static List<String> managerIds() throws Exception {
        List<String> ids = new ArrayList<String>();
        for (File f : new File("src/main/java/com/ixlerel/dev33120/app971323").listFiles()) {
            String n = f.getName();
            // Strips the prefix and suffix, so Podcast_1603634635_e1537ff324_PlaylistManager.java
            // gives the id 1603634635_e1537ff324.
            if (n.endsWith("_PlaylistManager.java")) ids.add(n.substring("Podcast_".length(), n.length() - "_PlaylistManager.java".length()));
        }
        // Sorting gives a stable order, because listFiles returns files in no set order.
        java.util.Collections.sort(ids);
        return ids;
    }

    private static Class<?> manager(String id) throws ClassNotFoundException {
        return Class.forName(PKG + ".Podcast_" + id + "_PlaylistManager");
    }

    /** What a screen hands over before EXPAND or SAVE: an empty list with its folder. */
    private Playlist seed(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = "Podcast_" + id + "/podcast_playlist";
        return builder.build();
    }

    /** Each manager names its static playlist accessors its own way; the screens call them so. */
    private static Method accessor(String id, boolean setter) throws Exception {
        // Returns the first static method that takes one Playlist (setter) or takes nothing and
        // returns a Playlist (getter).
        for (Method m : manager(id).getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers())) continue;
            if (setter ? m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class
                    : m.getParameterCount() == 0 && m.getReturnType() == Playlist.class) {
                m.setAccessible(true);
                return m;
            }
        }
        // Fails, naming the id, when no method matches.
        throw new AssertionError(id);
    }

    private static void setSeed(String id, Playlist playlist) throws Exception {
        accessor(id, true).invoke(null, playlist);
    }

    private static Playlist current(String id) throws Exception {
        return (Playlist) accessor(id, false).invoke(null);
    }

    private int array(String id, String kind) {
        // getIdentifier returns 0 when no such array exists.
        return app.getResources().getIdentifier("Podcast_" + id + "_track_" + kind, "array", PKG);
    }

    private static String broadcast(String id, String name) {
        // For example, broadcast(ID, "ERROR") gives PKG +
        // ".Podcast_1603634635_e1537ff324.PlaylistManager.broadcast.ERROR".
        return PKG + ".Podcast_" + id + ".PlaylistManager.broadcast." + name;
    }

    private Intent request(String id, String action) {
        try {
            // Every request carries the default file name; a test replaces it by putting the same
            // key again.
            return new Intent(PKG + ".Podcast_" + id + ".PlaylistManager.action." + action, null, app, manager(id))
                    .putExtra(EXTRA + "FILENAME", "Podcast_" + id + "_playlist.json");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void listen(String id) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(broadcast(id, name));
        }
        // The DEFAULT category is added to the filter along with the five actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the manager as the app does and returns the next count broadcasts. */
    private List<Intent> send(Intent intent, int count) throws Exception {
        // Broadcasts from earlier steps are excluded by recording the list size before the start.
        int before = broadcasts.size();
        app.startService(intent);
        // Polls for up to 20 s until at least count new broadcasts have arrived.
        host.waitFor(() -> broadcasts.size() >= before + count, 20000);
        // A copy of everything since before, which may hold more than count entries.
        return new ArrayList<Intent>(broadcasts.subList(before, broadcasts.size()));
    }
}
