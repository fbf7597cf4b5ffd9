package com.ixlerel.dev33120.app971323;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Podcast 32's playlist screen, one of the four that the first commit lacked, opened from its dashboard tile. */
@RunWith(RobolectricTestRunner.class)
public class WrittenScreenTest {
    private static final String EPISODE_1 = PodcastHost.baseUrl() + "/Podcast_1603634920_ab3901ec80/episode1.wav";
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
    public void itsTileOpensItAndItListsDownloadsAndPlaysItsEpisodes() throws Exception {
        AppHost host = new AppHost();
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        int tile = Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Podcast_1603634920_ab3901ec80.class.getName());
        ((RecyclerView) dashboard.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(tile).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        ActivityController<Podcast_1603634920_ab3901ec80> controller = Robolectric.buildActivity(Podcast_1603634920_ab3901ec80.class, intent).setup();
        Podcast_1603634920_ab3901ec80 screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 10000);
        PodcastScreenTest.layout(list);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Podcast 32, episode 1", ((TextView) row.findViewById(R.id.title_text)).getText().toString());

        AudioCacheService cache = host.get(AudioCacheService.class);
        select(screen, row, R.string.audio_context_menu_download);
        host.waitFor(() -> cache.hasCachedFile(EPISODE_1), 10000);
        PodcastScreenTest.layout(list);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED.getLabel(screen), ((TextView) row.findViewById(R.id.status_text)).getText().toString());

        select(screen, row, R.string.audio_context_menu_play);
        AudioService player = host.get(AudioService.class);
        host.waitFor(() -> player.isPlaying() && player.getCurrentItem().uri.equals(EPISODE_1), 10000);
        controller.pause().stop().destroy();
        PodcastScreenTest.end(host);
    }

    /** Long-presses the row and selects the context menu entry with that title. */
    private static void select(Podcast_1603634920_ab3901ec80 screen, View row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(title));
    }
}
