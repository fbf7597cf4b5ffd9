/*
 * Exercises AudioCacheService through intents and its binder; AppHost runs the service and the
 * outcomes arrive as local broadcasts collected in broadcasts. setUp starts the podcast host and a
 * loopback server whose /slow.wav stalls at half the body until releaseSlow is counted down, so a
 * test can act while a download is under way. Each test sends actions with request, waits for the
 * matching broadcast with await, then checks the files on disk and the service's status, path and
 * progress for the URI. tearDown releases the stall, stops the service and clears the cache map.
 */
package com.ixlerel.dev33120.app971323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads through AudioCacheService, started and bound as the screens do it, from the podcast
 * host; a download under way comes from a loopback server that holds back half of the file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Every action and broadcast name of the service begins with this package prefix.
     */
    private static final String PREFIX = "com.ixlerel.dev33120.app971323.";
    /**
     * Served by the podcast host from stubs/podcast-host, where the file's length is the expected
     * download size.
     */
    private static final String EPISODE_PATH = "/Podcast_1602956835_8731766f46/episode1.wav";
    /**
     * Only its length matters: half of it, 24 KiB, is sent before the stall.
     */
    private static final byte[] SLOW = new byte[48 * 1024];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received since the test began, in arrival order and never cleared, so find
     * returns the earliest match.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Counts down only once per test instance; after that, any /slow.wav response sends its second
     * half without waiting.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private PodcastHost podcastHost;
    private HttpServer server;
    private String host;
    private AppHost appHost;
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        podcastHost = PodcastHost.start();
        host = PodcastHost.baseUrl();
        // Port 0 picks a free port, which the tests read back through server.getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Sends half of the file, then waits until the test lets it finish.
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The full length is declared up front, so the client sees a response that is only
            // half delivered while the handler waits.
            exchange.sendResponseHeaders(200, SLOW.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SLOW, 0, SLOW.length / 2);
                out.flush();
                // The wait is capped at 10 seconds, so a test that never releases does not hold
                // the server thread for good.
                releaseSlow.await(10, TimeUnit.SECONDS);
                out.write(SLOW, SLOW.length / 2, SLOW.length / 2);
            } catch (InterruptedException e) {
                // The interrupt status is restored, and the second half is then never written.
                Thread.currentThread().interrupt();
            }
        });
        server.start();

        startAndBind();
    }

    private IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "ERROR", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE",
                "CANCELLED", "LOADED", "DOWNLOADING", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        // An intent matches only if every category it carries is in the filter, so broadcasts sent
        // with the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** The cache maps are process-wide: the next test starts clean. */
    @After
    public void tearDown() {
        // Lets a stalled handler finish so server.stop does not wait on it.
        releaseSlow.countDown();
        app.stopService(new Intent(app, AudioCacheService.class));
        // stopService only queues the stop; idle hands it to AppHost, which destroys the service
        // if no connection keeps it alive.
        appHost.idle();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        server.stop(0);
        podcastHost.stop();
    }

    /** As the screens do: START, bind, then make the shared cache file the active one. */
    private void startAndBind() throws Exception {
        // A new AppHost replaces the LocalBroadcastManager instance, so the receiver must be
        // registered after it, on the new manager.
        appHost = new AppHost();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter());
        Intent start = new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class);
        app.startService(start);
        // The START intent also serves as the bind intent; AppHost registered the binder for that
        // action.
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The service field stays null until idle runs this callback.
                service = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // idle delivers START and the connection callback; the assertion proves the binder reached
        // the test.
        appHost.idle();
        assertNotNull(service);
        // tearDown and the reload test clear the cache map under this same file name.
        service.setActiveFile("audio_cache.dat");
        appHost.idle();
    }

    private void request(String action, String uri) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        // Only queued here; it takes effect on the next idle or waitFor.
        app.startService(intent);
    }

    private Intent await(String action, String uri) throws InterruptedException {
        // Polling through waitFor lets worker-thread downloads progress and their broadcasts
        // arrive, and fails the test after 10 seconds.
        appHost.waitFor(() -> find(action, uri) != null, 10000);
        return find(action, uri);
    }

    private Intent find(String action, String uri) {
        for (Intent intent : broadcasts) {
            // Matches on the end of the action, and on EXTRA_FROM_URI unless uri is null; for
            // example, find("SAVED", null) takes the first SAVED broadcast, whatever URI it
            // carries.
            if (intent.getAction().endsWith(action) && (uri == null
                    || uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)))) {
                return intent;
            }
        }
        return null;
    }

    private String download(String uri) throws InterruptedException {
        request("DOWNLOAD", uri);
        return await("AudioCache.broadcast.DOWNLOADED", uri).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }

    @Test
    public void downloadReportsProgressAndLeavesTheFile() throws Exception {
        String uri = host + EPISODE_PATH;
        String path = download(uri);

        // The first progress broadcast for the URI must already carry the total byte count, equal
        // to the stub file's length.
        Intent progress = find("FileDownloader.broadcast.PROGRESS", uri);
        assertNotNull(progress);
        long size = new File("stubs/podcast-host" + EPISODE_PATH).length();
        assertEquals(size, progress.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));
        assertEquals(size, new File(path).length());
        assertEquals(path, service.getFilePath(uri));
        assertTrue(service.hasCachedFile(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));

        // Asked again, it answers from the cache and leaves no download notification behind.
        request("DOWNLOAD", uri);
        await("AudioCache.broadcast.ALREADY_IN_CACHE", uri);
        // Answering from the cache must leave the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String uri = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/slow.wav";
        request("DOWNLOAD", uri);
        // DOWNLOADING arrives while the server holds back the second half, so the cancel lands
        // mid-transfer.
        await("AudioCache.broadcast.DOWNLOADING", uri);

        service.cancelDownload(uri);
        await("AudioCache.broadcast.CANCELLED", uri);
        // Released only after CANCELLED, so the download thread can leave its blocked read and
        // clean up.
        releaseSlow.countDown();
        File target = new File(service.getFilePath(uri));
        // The partial ".part" file is removed on the download thread after the cancel, so the test
        // waits for that before checking.
        appHost.waitFor(() -> !new File(target.getPath() + ".part").exists(), 10000);
        appHost.idle();

        assertFalse(target.exists());
        assertNull(find("AudioCache.broadcast.DOWNLOADED", uri));
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(uri));
        assertFalse(service.hasCachedFile(uri));
    }

    @Test
    public void aCancelEndingAfterTheActiveFileSwitchedEndsTheNotification() throws Exception {
        String uri = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/slow.wav";
        request("DOWNLOAD", uri);
        await("AudioCache.broadcast.DOWNLOADING", uri);

        service.cancelDownload(uri);
        // The active file changes between the cancel request and its completion.
        service.setActiveFile("other_cache.dat");
        await("AudioCache.broadcast.CANCELLED", uri);

        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndItsStatus() throws Exception {
        String uri = host + EPISODE_PATH;
        String path = download(uri);

        request("DELETE", uri);
        await("AudioCache.broadcast.DELETED", uri);

        assertFalse(new File(path).exists());
        assertFalse(service.hasCachedFile(uri));
        // A deleted entry returns to READY instead of keeping DOWNLOADED.
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(uri));
    }

    @Test
    public void cacheSavedAndLoadedBackKeepsTheStatuses() throws Exception {
        String uri = host + EPISODE_PATH;
        // Adds a queued entry for a second URI and a progress value, so the reload must keep more
        // than downloaded entries.
        service.setStatus(host + "/Podcast_1602956835_8731766f46/episode2.wav", CacheItem.CacheStatus.QUEUED);
        service.setProgress(uri, 61000);
        // The service saves the cache once its last download is done.
        String path = download(uri);
        // A null URI accepts any SAVED broadcast.
        await("AudioCache.broadcast.SAVED", null);

        // A new process: the service starts again with nothing in memory.
        app.stopService(new Intent(app, AudioCacheService.class));
        appHost.idle();
        // Clearing the map after the stop means the new service has to load the statuses from the
        // saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        startAndBind();
        // LOADED signals that the new service has read the saved cache file.
        await("AudioCache.broadcast.LOADED", null);

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.hasCachedFile(uri));
        assertEquals(path, service.getFilePath(uri));
        assertEquals(61000, service.getProgress(uri));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getStatus(host + "/Podcast_1602956835_8731766f46/episode2.wav"));
    }

    @Test
    public void urlTheHostDoesNotServeReportsErrorWithItsMessage() throws Exception {
        // The podcast host has no such feed directory, so it answers with 404.
        String uri = host + "/Podcast_none/episode1.wav";
        request("DOWNLOAD", uri);
        Intent error = await("AudioCache.broadcast.ERROR", uri);

        // The error message must include the HTTP status code.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(uri));
        assertFalse(service.hasCachedFile(uri));
    }
}
