/*
 * Configures and runs a dashboard screen: each override hands DashboardActivity a fixed setting
 * (grid spans, decoration, toolbar, share action, analytics title and type, layout resource), and
 * the adapter built in createAdapter reports taps back through the onItemClick methods. A tap at
 * position pos launches the activity whose class name is entry pos of the activity_000_classes
 * array, with shared-element transitions when transitionsEnabled is set. The static fields are
 * shared by every instance: rootDashboard is fixed to true, and the item binding helper is created
 * once, on first request.
 */
package com.ixlerel.dev33120.app971323;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlerel.dev33120.app971323.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, ItemBindingProvider {

    /**
     * Set to true in the static block and never changed, so isRootDashboard always answers true.
     */
    private static final boolean rootDashboard;
    private static DefaultItemBindingUtils itemBindingUtils;
    private static AndromoActivity.ParentChecker activityNavigator;
    private boolean dataLoaded = false;
    private boolean detailsVisible = true;

    static {
        rootDashboard = true;
        activityNavigator = new AndromoActivity.ParentChecker();
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        // FLAG_ACTIVITY_CLEAR_TOP makes Android finish any activities above an existing instance
        // of this dashboard in the task and return to that instance, instead of stacking a second
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private void unbindDrawables(View view) {
        if (view == null)
            return;
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                this.unbindDrawables(((ViewGroup) view).getChildAt(i));
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // Passes this activity as both the ItemClickListener and the ItemBindingProvider, so
        // adapter taps come back to onItemClick here.
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    public DashboardItemBinding getBinding(ViewDataBinding binding) {
        // Class.cast throws ClassCastException when the binding is some other ViewDataBinding
        // type, so a wrong binding fails at this cast.
        return DashboardItemBinding.class.cast(binding);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Reads the same array as getParentClassNamesArray and onItemClick, but through the
        // resources of the context passed in.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created lazily and stored in a static field, so all instances of this dashboard reuse
        // one DefaultItemBindingUtils.
        if (itemBindingUtils == null)
            itemBindingUtils = new DefaultItemBindingUtils();

        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Because rootDashboard is true, the first operand is false and the && short-circuits:
        // this returns false without calling activityNavigator.
        return !isRootDashboard() && activityNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    public void onItemClick(View view, int pos, long id, ViewDataBinding binding) {
        View statusBar;
        List<Pair<View, String>> pairs;
        View navigationBar;
        this.getResources().getStringArray(R.array.activity_000_titles);
        String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
        // Positions at or beyond the array length are ignored, so items beyond the number of class
        // names do nothing when tapped.
        if (pos < classNames.length) {
            boolean hasCollapsingToolbar;
            if (this.transitionsEnabled) {
                // Reads the app_bar_layout attribute from the target activity's theme; either
                // collapsing layout makes the tapped title pair with the collapsing toolbar
                // instead of the plain one.
                switch (ThemeUtils.resolveThemeAttr(ThemeUtils.getActivityTheme(this, classNames[pos]), R.attr.app_bar_layout)) {
                    case R.layout.collapsing_app_bar_no_image:
                    case R.layout.collapsing_app_bar_with_image:
                        hasCollapsingToolbar = true;
                        break;
                    default:
                        hasCollapsingToolbar = false;
                        break;
                }
                // Shared elements: the item title, the system bar backgrounds and the toolbar
                DashboardItemBinding binding1 = getBinding(binding);
                ConstraintLayout constraintLayout = binding1.itemRoot;
                if (constraintLayout != null)
                    ViewCompat.setTransitionName(constraintLayout, "item_root_" + id);
                // The system bar backgrounds are shared under the platform's own transition names
                // so they stay in place during the transition instead of fading with the content.
                statusBar = this.findViewById(android.R.id.statusBarBackground);
                navigationBar = this.findViewById(android.R.id.navigationBarBackground);
                pairs = new ArrayList<Pair<View, String>>(8);
                TextView textView = binding1.itemTitle;
                if (textView != null) {
                    ViewCompat.setTransitionName(textView, "item_title_" + id);
                    // The pair is added only when the layout has a title view; its name matches
                    // the one the target activity's toolbar uses, chosen above.
                    pairs.add(Pair.create(textView, hasCollapsingToolbar ? "collapsing_toolbar" : "toolbar"));
                }
                pairs.add(Pair.create(statusBar, "android:status:background"));
                pairs.add(Pair.create(navigationBar, "android:navigation:background"));
                pairs.add(Pair.create(this.toolbar, "toolbar"));
                ActivityLauncher.launch(this, classNames[pos], pairs.toArray(new Pair[pairs.size()]));
            } else {
                // Without transitions, an empty pair array is passed, so the launch carries no
                // shared elements.
                ActivityLauncher.launch(this, classNames[pos], new Pair[0]);
            }
            // This shared DashboardState is reset after every launch from a valid position,
            // whether or not transitions were used.
            DashboardState.shareEnabled = false;
            DashboardState.scrollPosition = 0;
        }
    }

    @Override
    public void onItemClick(View view, ItemViewHolder holder) {
        // Adapts the view holder callback to the positional form by taking the adapter position,
        // item id and binding from the holder.
        this.onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.material_dashboard_vertical_main);
    }
}
