/*
 * Base of a tile grid screen. onCreate sets an optional window background, gives the recycler a
 * grid whose column count comes from the screen width and the subclass's limits, adds even spacing
 * around tiles when a decoration type is set, attaches the subclass's adapter and restores the
 * scroll position kept in DashboardState. Subclasses supply every layout value and the adapter
 * through the abstract getters.
 */
package com.ixlerel.dev33120.app971323;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen that shows the activities named by getClassNamesArray() as a grid of tiles; a tap goes
 * to the subclass's onItemClick.
 */
public abstract class DashboardActivity extends AndromoActivity {

    protected RecyclerView recyclerView;

    protected abstract RecyclerView.Adapter createAdapter();

    public abstract String[] getClassNamesArray(Context context);

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getBackgroundImageEnabled())
            getWindow().setBackgroundDrawableResource(getBackgroundImageDrawableId());
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        // The decoration size is in dp; multiplying by density gives pixels, e.g. 4 dp at density
        // 2.0 gives 8 px.
        final int spacing = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
        if (getDecorationType() != 0) {
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Every tile gets the same offset on all four sides, so the gap between two
                    // neighbours is twice spacing.
                    outRect.set(spacing, spacing, spacing, spacing);
                }
            });
        }
        recyclerView.setAdapter(createAdapter());
        // The position comes from static shared state, so it is not tied to this instance's saved
        // state.
        recyclerView.scrollToPosition(DashboardState.scrollPosition);
    }

    /**
     * As many tiles of at least getLayoutMinSpanSize() dp as the width holds, within the minimum
     * and the orientation's maximum; style 0 starts from getLayoutColumns().
     */
    private int getSpanCount() {
        Configuration configuration = getResources().getConfiguration();
        // Landscape and portrait have separate caps on the column count.
        int max = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        int spans = getLayoutStyle() == 0 ? getLayoutColumns()
                : (int) (configuration.screenWidthDp / getLayoutMinSpanSize());
        // Example: style 1, width 600 dp, min span size 150 gives 4; a portrait cap of 3 lowers it
        // to 3; min spans 2 leaves 3. The outer max keeps at least one column even when the limits
        // are zero or negative.
        return Math.max(1, Math.max(getLayoutMinSpans(), Math.min(spans, max)));
    }
}
