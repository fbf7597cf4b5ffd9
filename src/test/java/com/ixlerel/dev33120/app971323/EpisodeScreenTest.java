/*
 * Opens the list screen of Podcast_1602956835_8731766f46 and waits for the first episode to play.
 * It then taps row 1 and builds the episode screen from the intent the list started, so every test
 * begins with playback running and the screen showing the episode at index 1. Tests drive play,
 * pause, seek, download and delete through the screen's views and menu, then check the
 * AudioService and AudioCacheService that host.get returns. close tears down both activities and
 * hands the host to PodcastScreenTest.end.
 */
package com.ixlerel.dev33120.app971323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Podcast 1's episode screen, opened as its playlist screen opens it on a row tap. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * Shared with PodcastScreenTest; this is the episode the screen opened from row 1 shows.
     */
    private static final String EPISODE_1 = PodcastScreenTest.EPISODE_1;

    private static PodcastHost podcastHost;
    private AppHost host;
    private ActivityController<Podcast_1602956835_8731766f46> list;
    private ActivityController<Podcast_1602956835_8731766f46_Episode> controller;
    private Podcast_1602956835_8731766f46_Episode screen;

    @Before
    public void openFromThePlaylistScreen() throws Exception {
        host = new AppHost();
        list = PodcastScreenTest.open(host, Podcast_1602956835_8731766f46.class);
        // a fresh launch plays the first episode; the user taps a row once it plays
        host.waitFor(() -> player() != null && player().isPlaying(), 10000);
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
        // Adapter position 1 is the second row, the episode shown as "2 of 2".
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // Built from the exact intent the list started, so the screen gets the same extras a real
        // tap would pass.
        controller = Robolectric.buildActivity(Podcast_1602956835_8731766f46_Episode.class, intent).setup();
        screen = controller.get();
        host.idle();
    }

    @After
    public void close() {
        // controller stays null if setup failed before it was assigned.
        if (controller != null)
            controller.pause().stop().destroy();
        list.pause().stop().destroy();
        PodcastScreenTest.end(host);
    }

    @BeforeClass
    public static void startPodcastHost() throws Exception {
        podcastHost = PodcastHost.start();
    }

    @AfterClass
    public static void stopPodcastHost() {
        podcastHost.stop();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioService player() {
        return host.get(AudioService.class);
    }

    @Test
    public void showsTheEpisodesTitleDescriptionAndPlace() {
        assertEquals("Podcast 1, episode 1", text(R.id.title_text));
        assertEquals("Episode 1 of Podcast 1.", text(R.id.description_text));
        // Index 1 of two episodes shows as "2 of 2".
        assertEquals("2 of 2", text(R.id.track_text));
    }

    @Test
    public void playStartsThatEpisodeAndPausePausesIt() throws Exception {
        screen.findViewById(R.id.play).performClick();
        // Checks the URI as well, because the first episode was already playing from launch.
        host.waitFor(() -> player().isPlaying() && EPISODE_1.equals(player().getCurrentItem().uri), 10000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.pause).performClick();
        host.idle();
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** The header, the status and the pause icon, all tinted with the toolbar's text colour, stand out from what is drawn behind them. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void theTintedHeaderStatusAndPauseCanBeRead() throws Exception {
        screen.findViewById(R.id.play).performClick();
        host.waitFor(() -> player().isPlaying() && EPISODE_1.equals(player().getCurrentItem().uri), 10000);
        View decor = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The colour is read from status_text and tested against the background of all four views.
        int tint = ((TextView) screen.findViewById(R.id.status_text)).getCurrentTextColor();
        for (int id : new int[]{R.id.track_text, R.id.date_text, R.id.status_text, R.id.pause})
            assertTrue(screen.getResources().getResourceEntryName(id), contrast(tint, shot, screen.findViewById(id)) > 3);
    }

    /** The contrast ratio of the colour to the view's commonest colour as drawn, what lies behind its content. */
    private static double contrast(int color, Bitmap shot, View view) {
        int[] at = new int[2];
        // Offsets come from the window, which matches the bitmap because the whole decor view is
        // drawn from its origin.
        view.getLocationInWindow(at);
        int[] pixels = new int[view.getWidth() * view.getHeight()];
        // Copies just the view's rectangle, using a stride of the view's width, so pixels holds
        // width × height colours.
        shot.getPixels(pixels, 0, view.getWidth(), at[0], at[1], view.getWidth(), view.getHeight());
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        for (int pixel : pixels)
            counts.merge(pixel, 1, Integer::sum);
        // The most frequent colour is taken as the background, since text or icon pixels are
        // fewer. Adding 0.05 to the relative luminance follows the WCAG contrast formula.
        double behind = Color.luminance(Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey()) + 0.05;
        double front = Color.luminance(color) + 0.05;
        // The lighter value is divided by the darker, so the result is always at least 1; for
        // example, white on black gives 1.05 / 0.05 = 21.
        return Math.max(front / behind, behind / front);
    }

    @Test
    public void theSeekBarSeeks() throws Exception {
        screen.findViewById(R.id.play).performClick();
        host.waitFor(() -> player().isPlaying() && EPISODE_1.equals(player().getCurrentItem().uri), 10000);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The maximum is the episode's length of 1000 ms.
        assertEquals(1000, seekBar.getMax());
        // the user drags the bar to 0:00.7
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        host.idle();
        assertEquals(700, player().getCurrentPosition());
    }

    @Test
    public void downloadShowsProgressThenTheDownloadedStateAndDeleteRemovesIt() throws Exception {
        List<String> shown = new ArrayList<String>();
        ((TextView) screen.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        AudioCacheService cache = host.get(AudioCacheService.class);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.download));
        // Waits for both the cache and the screen, since the status text updates separately from
        // the cache state.
        host.waitFor(() -> cache.hasCachedFile(EPISODE_1) && text(R.id.status_text).equals("Downloaded"), 10000);
        // The progress text shows equal downloaded and total sizes once the whole file has
        // arrived.
        assertTrue(shown.toString(), shown.contains(screen.getString(R.string.downloading_x_of_y_bytesize, "8.04 kB", "8.04 kB")));
        File file = new File(cache.getFilePath(EPISODE_1));
        assertTrue(file.exists());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.delete));
        host.waitFor(() -> !cache.hasCachedFile(EPISODE_1), 10000);
        assertFalse(file.exists());
        // After the delete, the status shows status_deleted.
        assertEquals(screen.getString(R.string.status_deleted), text(R.id.status_text));
    }

    /** The first episode plays on while this one downloads; this one keeps the position the user set. */
    @Test
    public void aDownloadWhileAnotherEpisodePlaysKeepsTheSavedPosition() throws Exception {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Sets 700 on this episode while the first one keeps playing.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        AudioCacheService cache = host.get(AudioCacheService.class);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.download));
        host.waitFor(() -> cache.hasCachedFile(EPISODE_1) && text(R.id.status_text).equals("Downloaded"), 10000);
        // The saved position of 700 must survive the download.
        assertEquals(700, cache.getProgress(EPISODE_1));
    }

    @Test
    public void theOptionsMenuOfADownloadedEpisodeOffersDelete() throws Exception {
        AudioCacheService cache = host.get(AudioCacheService.class);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.download));
        host.waitFor(() -> cache.hasCachedFile(EPISODE_1) && text(R.id.status_text).equals("Downloaded"), 10000);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The delete item is found in the toolbar's menu and must be visible once the episode is
        // downloaded.
        assertTrue(toolbar.getMenu().findItem(R.id.delete).isVisible());
    }

    @Test
    public void anIndexPastTheEndShowsNoEpisodeAndPlaysNothing() throws Exception {
        // Index 2 lies past the two episodes. The key here is the bare "TRACK_INDEX", not the
        // package-prefixed extra.
        Intent intent = new Intent(screen, Podcast_1602956835_8731766f46_Episode.class).putExtra("TRACK_INDEX", 2);
        ActivityController<Podcast_1602956835_8731766f46_Episode> past = Robolectric.buildActivity(Podcast_1602956835_8731766f46_Episode.class, intent).setup();
        host.idle();
        assertEquals("", ((TextView) past.get().findViewById(R.id.title_text)).getText().toString());
        // Records the current item so the click can be checked as having no effect.
        AudioItem playing = player().getCurrentItem();
        past.get().findViewById(R.id.play).performClick();
        host.idle();
        assertEquals(playing, player().getCurrentItem());
        // This controller is torn down here, because close only handles controller and list.
        past.pause().stop().destroy();
    }
}
