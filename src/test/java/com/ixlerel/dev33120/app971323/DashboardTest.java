/*
 * Launches the app's launcher activity and checks that the launcher intent resolves to
 * Dashboard_000. It then verifies the 33-tile grid, the toolbar title and tile-tap navigation, and
 * reads Glide's configured decode format through reflection. launch() creates an AppHost and a
 * fully set-up activity, and each test then reads the views directly.
 */
package com.ixlerel.dev33120.app971323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private Dashboard_000 launch() throws Exception {
        // An AppHost is created before the activity, as in the other tests; the reference is not
        // kept.
        new AppHost();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the MAIN/LAUNCHER intent for this package confirms that the manifest makes
        // Dashboard_000 the launcher.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(Dashboard_000.class.getName(), launcher.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, so the grid is
        // laid out before the test reads it.
        ActivityController<Dashboard_000> controller = Robolectric.buildActivity(Dashboard_000.class, main).setup();
        return controller.get();
    }

    @Test
    public void launcherShowsTheTitledTilesOfAllPodcasts() throws Exception {
        Dashboard_000 dashboard = launch();
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(33, grid.getAdapter().getItemCount());
        // Equal adapter and child counts mean that all 33 tiles are laid out at once, so
        // findViewHolderForAdapterPosition finds a holder for each.
        assertEquals(33, grid.getChildCount());
        for (int i = 0; i < 33; i++) {
            TextView title = (TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_title);
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), dashboard.getSupportActionBar().getTitle());
    }

    /** The app bar shows the screen's title in the toolbar's own title view, which takes room in the bar. */
    @Test
    public void appBarShowsTheTitle() throws Exception {
        Dashboard_000 dashboard = launch();
        ArrayList<View> shown = new ArrayList<>();
        // Searches the toolbar's subtree for views showing exactly the title text; exactly one
        // must match, and it must be visible and have width.
        dashboard.findViewById(R.id.toolbar).findViewsWithText(shown, dashboard.getString(R.string.Dashboard_000_activity_title), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).isShown() && shown.get(0).getWidth() > 0);
    }

    @Test
    public void tileTapLaunchesTheActivityItsEntryNames() throws Exception {
        Dashboard_000 dashboard = launch();
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // The tile at position 4 must start the class named by entry 4 of activity_000_classes.
        grid.findViewHolderForAdapterPosition(4).itemView.performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(dashboard.getResources().getStringArray(R.array.activity_000_classes)[4],
                started.getComponent().getClassName());
    }

    @Test
    public void glideDecodesAsArgb8888ThroughTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is a private field of Glide, so it is read by reflection and depends on the
        // library keeping that field name.
        java.lang.reflect.Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
