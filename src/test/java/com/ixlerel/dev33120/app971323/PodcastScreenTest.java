/*
 * Robolectric tests for the screen of Podcast_1602956835_8731766f46. Before each test it is opened
 * from its dashboard tile and laid out once its two episodes are listed. After each test it is
 * destroyed and end stops both services and clears the cache maps. The tests act through clicks,
 * options-menu items and context-menu entries, then wait on the AudioService and AudioCacheService
 * instances the host returns. The static helpers open, select, layout and end are also called from
 * AllPodcastsTest, so their contracts hold for both classes.
 */
package com.ixlerel.dev33120.app971323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Podcast 1's screen (the first dashboard tile), opened from the dashboard through the host helper. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    /**
     * Both the screen's simple class name and its feed directory on the podcast host, so EPISODE_1
     * is that feed's first file.
     */
    static final String ID = "Podcast_1602956835_8731766f46";
    static final String EPISODE_1 = PodcastHost.baseUrl() + "/" + ID + "/episode1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private static PodcastHost podcastHost;
    /**
     * Set in openFromTheDashboard before each test, together with the three fields below.
     */
    private AppHost host;
    private ActivityController<Podcast_1602956835_8731766f46> controller;
    private Podcast_1602956835_8731766f46 screen;
    private RecyclerView list;

    @Before
    public void openFromTheDashboard() throws Exception {
        host = new AppHost();
        controller = open(host, Podcast_1602956835_8731766f46.class);
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The screen closes, so its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void close() {
        controller.pause().stop().destroy();
        end(host);
    }

    @BeforeClass
    public static void startPodcastHost() throws Exception {
        podcastHost = PodcastHost.start();
    }

    @AfterClass
    public static void stopPodcastHost() {
        podcastHost.stop();
    }

    /** The process ends: its services stop and the process-wide cache maps go, so the next test starts clean. */
    static void end(AppHost host) {
        Application app = RuntimeEnvironment.getApplication();
        // Stops both services before the maps are cleared; the idle lets their shutdown run first.
        app.stopService(new Intent(app, AudioService.class));
        app.stopService(new Intent(app, AudioCacheService.class));
        host.idle();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Names follow the same rule as the feed name, e.g. "...Podcast_1602956835_8731766f46"
        // gives "Podcast_1602956835_8731766f46_cache.dat".
        for (String name : app.getResources().getStringArray(R.array.activity_000_classes))
            AudioCacheService.putCacheMap(name.replaceFirst(".*\\.", "") + "_cache.dat", null);
    }

    /** Taps the tile that names the screen and opens the screen it starts, with its two episodes listed. */
    static <T extends Activity> ActivityController<T> open(AppHost host, Class<T> type) throws Exception {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // indexOf gives -1 when the class is not in the array; the next lookup then returns null
        // and the click throws, so callers must pass a dashboard screen.
        int tile = Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes)).indexOf(type.getName());
        grid.findViewHolderForAdapterPosition(tile).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        // Every screen opened through this helper must have exactly two episodes, or the wait runs
        // out.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 10000);
        layout(list);
        return screen;
    }

    static void layout(RecyclerView list) {
        // EXACTLY specs fix the list at 480 by 800 so its rows get bound holders; layout alone
        // would leave the measured size unset.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * Lays out again on each call so the holder shows the adapter's latest data, such as a changed
     * status.
     */
    private View row(int position) {
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses a row as the window does: builds its context menu and selects the entry with that title. */
    private void contextMenu(int position, int title) {
        select(screen, row(position), title);
        host.idle();
    }

    /**
     * Titles are compared as strings and the first match is handed straight to the screen's
     * onContextItemSelected; with no match it throws, naming the wanted entry.
     */
    static void select(Activity screen, View row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu through the row's own context menu handling, as a long press would.
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(title));
    }

    /**
     * Looked up on each call rather than cached in a field.
     */
    private AudioService player() {
        return host.get(AudioService.class);
    }

    @Test
    public void expandsTheFeedFromThePodcastHostAndListsTheEpisodes() {
        // Row 0 is episode 2 and row 1 is episode 1, so the episodes run in descending order.
        assertEquals("Podcast 1, episode 2", text(row(0), R.id.title_text));
        assertEquals("Podcast 1, episode 1", text(row(1), R.id.title_text));
        assertEquals(screen.getString(R.string.Podcast_1602956835_8731766f46_activity_title), screen.getSupportActionBar().getTitle());
    }

    /** Streams episode 1 (the second row) from its context menu, as the user picks one. */
    private void streamEpisode1() throws Exception {
        contextMenu(1, R.string.audio_context_menu_stream);
        // A launch already starts playback, so isPlaying alone could hold too early; the URI check
        // waits for episode 1 itself.
        host.waitFor(() -> player().isPlaying() && player().getCurrentItem().uri.equals(EPISODE_1), 10000);
    }

    /**
     * This screen's title line shows only errors, so the now-playing title is the player's, as the
     * notification and share show it; the seek bar and the time follow the player's position.
     */
    @Test
    public void playPlaysTheSelectedEpisodeAndTheNowPlayingTitleAndTimeFollow() throws Exception {
        streamEpisode1();
        screen.findViewById(R.id.pause).performClick();
        host.idle();
        assertTrue(player().isPaused());
        // Recorded while paused, so any later gain comes only from the resumed play.
        int paused = player().getCurrentPosition();
        screen.findViewById(R.id.play).performClick();
        host.waitFor(() -> player().isPlaying(), 10000);
        assertEquals(EPISODE_1, player().getCurrentItem().uri);
        assertEquals("Podcast 1, episode 1", player().getNowPlayingText());
        // Moves the main looper's clock on by 400 ms; a position paused at 120 must then read at
        // least 520.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        host.idle();
        assertTrue(player().getCurrentPosition() >= paused + 400);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(player().getDuration(), seekBar.getMax());
        assertTrue(seekBar.getProgress() >= paused);
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void theShuffleButtonTurnsShuffleOnAndOff() throws Exception {
        // Waits for launch playback so the player and its playlist exist before shuffle is
        // changed.
        host.waitFor(() -> player().isPlaying(), 10000);
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        shuffle.performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shuffle.performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getPlaylist().shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // clickMenuItem returns true only when the options item was found and handled; the menu
        // path must reach the same mode as the button.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
    }

    @Test
    public void theContextMenuDownloadsAnEpisodeAndDeletesIt() throws Exception {
        AudioCacheService cache = host.get(AudioCacheService.class);
        contextMenu(1, R.string.audio_context_menu_download);
        // The download runs asynchronously, so the test waits for the cache entry rather than
        // asserting at once.
        host.waitFor(() -> cache.hasCachedFile(EPISODE_1), 10000);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED.getLabel(screen), text(row(1), R.id.status_text));
        File file = new File(cache.getFilePath(EPISODE_1));
        // The file must hold the stub's full 8044 bytes, so a partial download fails.
        assertEquals(8044, file.length());
        contextMenu(1, R.string.audio_context_menu_delete);
        host.waitFor(() -> !cache.hasCachedFile(EPISODE_1), 10000);
        // The File was taken before deletion so its removal from disk can be checked.
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheStatus.READY.getLabel(screen), text(row(1), R.id.status_text));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        // A one-element array lets the anonymous receiver count, because captured locals must be
        // effectively final.
        int[] expanded = { 0 };
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                expanded[0]++;
            }
        };
        // Registered before the click so the broadcast cannot arrive before the receiver is there.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, expandedFilter());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.waitFor(() -> expanded[0] == 1, 10000);
        // Unregistered before asserting, since the manager is shared and a left receiver would
        // keep counting in later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    private static IntentFilter expandedFilter() {
        // The action must equal the screen's broadcast exactly; an intent matches only if the
        // filter holds each of its categories, hence the added DEFAULT.
        IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323." + ID + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void aRepeatModeItemSetsTheMode() throws Exception {
        // a fresh launch plays the first episode
        host.waitFor(() -> player().isPlaying(), 10000);
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        // The mode is also saved as its enum name under REPEAT_MODE in this preferences file.
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        // the episode of 1 s ends and starts again rather than moving on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        host.idle();
        assertTrue(player().isPlaying());
        assertEquals(0, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void theRepeatButtonCyclesThroughTheModes() throws Exception {
        host.waitFor(() -> player().isPlaying(), 10000);
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Two clicks from the starting mode must land on ALL_TRACKS and a third on OFF, so a
        // changed starting mode or cycle order breaks this.
        repeat.performClick();
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        streamEpisode1();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The expected text is listening_to filled with the title, then a space, then the episode
        // URL.
        assertEquals(screen.getString(R.string.listening_to, "Podcast 1, episode 1") + " " + EPISODE_1, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** As drawn on a 360 dp wide screen, each word button's word stands on one line. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void thePlayerButtonsKeepEachWordOnOneLineAt360dp() {
        // Needs native graphics and the 360 dp qualifier so the text is measured for real and the
        // line count reflects that width.
        for (int id : new int[] { R.id.indicator_shuffle, R.id.stop, R.id.indicator_repeat })
            assertEquals(1, ((TextView) screen.findViewById(id)).getLayout().getLineCount());
    }

    @Test
    public void anEpisodeTapOpensItsEpisodeScreen() {
        row(1).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(Podcast_1602956835_8731766f46_Episode.class.getName(), open.getComponent().getClassName());
        // The extra is the tapped row's position, here 1.
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
    }
}
