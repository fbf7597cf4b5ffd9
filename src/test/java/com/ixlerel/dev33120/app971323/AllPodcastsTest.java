/*
 * Robolectric tests that drive the app from its dashboard against a local podcast host, which is
 * started once for the class and stopped after it. The first test walks the activity_000_classes
 * array in order. For each tile it clicks the tile and builds the started screen from the captured
 * intent. It counts the feed's .wav stubs to learn the expected row count, then checks the shuffle
 * toasts, the seek bar, the episode screen and its share text. The other two tests reuse
 * PodcastScreenTest's open, select, layout and end helpers on fixed screens. Every test finishes
 * with PodcastScreenTest.end so that services and cache maps do not reach the next test.
 */
package com.ixlerel.dev33120.app971323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Every dashboard tile: its screen opens, lists its episodes from the podcast host, turns shuffle on and off, shows the position, and opens and shares its first episode. */
@RunWith(RobolectricTestRunner.class)
public class AllPodcastsTest {
    /**
     * Static so that one instance serves the feeds of all three tests.
     */
    private static PodcastHost podcastHost;

    @BeforeClass
    public static void startPodcastHost() throws Exception {
        podcastHost = PodcastHost.start();
    }

    @AfterClass
    public static void stopPodcastHost() {
        podcastHost.stop();
    }

    @Test
    public void eachTileListsItsEpisodesAndOpensTheFirst() throws Exception {
        AppHost host = new AppHost();
        Application app = RuntimeEnvironment.getApplication();
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // The array order is the tile order, so tile i must start the activity named at
        // classes[i].
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        for (int tile = 0; tile < classes.length; tile++) {
            // Needs a bound holder for every tile after setup; a tile without one gives null here
            // and the test fails with an exception.
            grid.findViewHolderForAdapterPosition(tile).itemView.performClick();
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(classes[tile], intent.getComponent().getClassName());
            // The screen is built from the captured intent so it gets exactly the extras the
            // dashboard sent.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(classes[tile]).asSubclass(Activity.class), intent).setup();
            Activity screen = controller.get();
            // The greedy pattern strips everything up to the last dot, so
            // "com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46" becomes
            // "Podcast_1602956835_8731766f46", which is also the feed's stub directory.
            String feed = intent.getComponent().getShortClassName().replaceFirst(".*\\.", "");
            // The path is relative to the test's working directory; if the directory is missing,
            // list returns null and the test stops here.
            int episodes = new File("stubs/podcast-host/" + feed).list((dir, name) -> name.endsWith(".wav")).length;
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // The feed loads asynchronously, so this waits until the adapter exists and holds
            // exactly that many rows.
            host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == episodes, 10000);
            // Zero specs are UNSPECIFIED; the measure and layout passes create row holders,
            // without which the lookup below returns null.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            TextView first = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title_text);
            String title = first.getText().toString();
            assertTrue(feed + ": " + title, title.matches("Podcast \\d+, episode \\d+"));
            // shuffle goes on and off, and the seek bar follows the player
            for (int message : new int[] { R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off }) {
                // Each click flips the mode, so the expected toasts are "on" and then "off", and
                // the screen ends in the mode it started in.
                screen.findViewById(R.id.indicator_shuffle).performClick();
                assertEquals(feed, screen.getString(message), ShadowToast.getTextOfLatestToast());
            }
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            // A positive maximum equal to the service's duration shows that a track is loaded;
            // with no track, an unset bar and a zero duration would also match.
            host.waitFor(() -> seekBar.getMax() == host.get(AudioService.class).getDuration() && seekBar.getMax() > 0, 10000);

            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent open = shadowOf(screen).getNextStartedActivity();
            assertNotNull(feed, open);
            assertEquals(classes[tile] + "_Episode", open.getComponent().getClassName());
            // A default of -1 tells a missing extra apart from the expected row position 0.
            assertEquals(0, open.getIntExtra("TRACK_INDEX", -1));
            ActivityController<? extends Activity> episode = Robolectric.buildActivity(Class.forName(classes[tile] + "_Episode").asSubclass(Activity.class), open).setup();
            // Runs the episode screen's pending work so its views are filled before the tree is
            // searched.
            host.idle();
            assertTrue(feed + " episode screen shows " + title, shows(episode.get().getWindow().getDecorView(), title));
            // its share text names the feed's author once
            shadowOf(episode.get()).clickMenuItem(R.id.share);
            String shared = shadowOf(episode.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
            // indexOf > 0 needs " host, " after at least one character; equal first and last
            // positions of " host" mean it occurs exactly once.
            assertTrue(feed + " shares " + shared, shared.indexOf(" host, ") > 0 && shared.indexOf(" host") == shared.lastIndexOf(" host"));
            // both close and the player pauses, so the next podcast starts as from the dashboard
            episode.pause().stop().destroy();
            controller.pause().stop().destroy();
            // Sent once both screens are destroyed; the idle that follows lets the service handle
            // it before the next tile is clicked.
            app.startService(new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, app, AudioService.class));
            host.idle();
        }
        PodcastScreenTest.end(host);
    }

    /** Podcast 32's screen, one of the four that the first commit lacked: it downloads and plays an episode. */
    @Test
    public void aWrittenScreenDownloadsAndPlaysAnEpisode() throws Exception {
        // The full URL is matched both by the cache lookup and by the player's current item.
        String episode1 = PodcastHost.baseUrl() + "/Podcast_1603634920_ab3901ec80/episode1.wav";
        AppHost host = new AppHost();
        ActivityController<Podcast_1603634920_ab3901ec80> controller = PodcastScreenTest.open(host, Podcast_1603634920_ab3901ec80.class);
        Podcast_1603634920_ab3901ec80 screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Row 1 holds episode 1 because the list shows episode 2 first.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Podcast 32, episode 1", ((TextView) row.findViewById(R.id.title_text)).getText().toString());

        AudioCacheService cache = host.get(AudioCacheService.class);
        PodcastScreenTest.select(screen, row, R.string.audio_context_menu_download);
        host.waitFor(() -> cache.hasCachedFile(episode1), 10000);
        // Lays the list out again so the row is rebound and shows the new status.
        PodcastScreenTest.layout(list);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED.getLabel(screen), ((TextView) row.findViewById(R.id.status_text)).getText().toString());

        PodcastScreenTest.select(screen, row, R.string.audio_context_menu_play);
        AudioService player = host.get(AudioService.class);
        host.waitFor(() -> player.isPlaying() && player.getCurrentItem().uri.equals(episode1), 10000);
        controller.pause().stop().destroy();
        PodcastScreenTest.end(host);
    }

    /** After Podcast 1 is stopped and closed, Podcast 2 streams an episode and its player controls act on it. */
    @Test
    public void aPodcastOpenedAfterAStopInAnotherPlays() throws Exception {
        AppHost host = new AppHost();
        ActivityController<Podcast_1602956835_8731766f46> first = PodcastScreenTest.open(host, Podcast_1602956835_8731766f46.class);
        // A freshly opened screen starts playback, so this waits for it before pressing stop.
        host.waitFor(() -> host.get(AudioService.class).isPlaying(), 10000);
        first.get().findViewById(R.id.stop).performClick();
        host.idle();
        first.pause().stop().destroy();
        host.idle();
        ActivityController<Podcast_1602979743_c47cd7f38d> controller = PodcastScreenTest.open(host, Podcast_1602979743_c47cd7f38d.class);
        Podcast_1602979743_c47cd7f38d screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        String episode1 = PodcastHost.baseUrl() + "/Podcast_1602979743_c47cd7f38d/episode1.wav";
        // Streaming row 1 must switch the player to episode 1 even though the previous screen
        // stopped it.
        PodcastScreenTest.select(screen, list.findViewHolderForAdapterPosition(1).itemView, R.string.audio_context_menu_stream);
        AudioService player = host.get(AudioService.class);
        host.waitFor(() -> player.isPlaying() && player.getCurrentItem().uri.equals(episode1), 10000);
        screen.findViewById(R.id.pause).performClick();
        host.idle();
        assertTrue(player.isPaused());
        screen.findViewById(R.id.play).performClick();
        host.waitFor(() -> player.isPlaying(), 10000);
        // Prev must move away from this index, and next must then come back to it, e.g. 1, then 0,
        // then 1 again.
        int index = player.getPlaylist().getCurrentIndex();
        screen.findViewById(R.id.prev).performClick();
        host.waitFor(() -> player.getPlaylist().getCurrentIndex() != index && player.isPlaying(), 10000);
        screen.findViewById(R.id.next).performClick();
        host.waitFor(() -> player.getPlaylist().getCurrentIndex() == index && player.isPlaying(), 10000);
        controller.pause().stop().destroy();
        PodcastScreenTest.end(host);
    }

    /**
     * Depth-first search of the view tree for visible text; an invisible or gone parent hides its
     * whole subtree, because the check returns before its children.
     */
    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }
}
