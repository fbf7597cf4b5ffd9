/*
 * Holds the setup shared by all screens. onCreate reads whether activity transitions are on, lets
 * the subclass set its layout, inflates the theme's app bar into app_bar_stub, then adopts the
 * toolbar as the action bar, with Up shown when the parent is reachable. After creation a posted
 * hook runs for content loaded later, and Home finishes the screen. The abstract getters let each
 * subclass describe itself for analytics, window colour and navigation.
 */
package com.ixlerel.dev33120.app971323;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewStub;

/**
 * Base of every screen: sets the content view through the setContentView() hook, puts the app
 * bar named by the theme's app_bar_layout in place and makes its toolbar the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached with "Up": a screen listed among its parent's
     * class names (a dashboard tile), or a detail screen opened from one of them.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity))
                return false;
            AndromoActivity screen = (AndromoActivity) activity;
            if (screen.isDetailActivity())
                return true;
            // The screen's own class name is looked up in the array that the screen itself
            // returns; a null array gives false.
            String[] parents = screen.getParentClassNamesArray();
            if (parents != null) {
                for (String name : parents) {
                    if (activity.getClass().getName().equals(name))
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Null when neither the layout nor the app bar has a view with id toolbar, so every use checks
     * it first.
     */
    protected Toolbar toolbar;
    protected boolean transitionsEnabled;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Hook: the subclass sets its layout here. */
    protected void setContentView() {
    }

    /** Hook: the toolbar's colour (-1 when there is none) and the theme's primary colour. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Hook: runs once the screen is shown, for content that is loaded after it. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the content view is set, so subclasses can already use it while they build
        // their layout.
        transitionsEnabled = getWindow().hasFeature(android.view.Window.FEATURE_ACTIVITY_TRANSITIONS);
        // The hook runs first so that app_bar_stub and toolbar exist by the time they are looked
        // up.
        setContentView();
        ViewStub appBarStub = (ViewStub) findViewById(R.id.app_bar_stub);
        TypedValue value = new TypedValue();
        // The stub is filled only when the layout has it and the theme names a layout through
        // app_bar_layout; passing true makes resolveAttribute follow references down to the
        // resource id.
        if (appBarStub != null && getTheme().resolveAttribute(R.attr.app_bar_layout, value, true)) {
            appBarStub.setLayoutResource(value.resourceId);
            appBarStub.inflate();
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            // -1 when the theme has no colorPrimary; value can be reused here because its earlier
            // contents are no longer needed.
            int primary = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
            onToolbarSwatchReady(-1, primary);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Posting to the decor view queues the hook on the UI thread behind the work of creation;
        // a screen that is finishing by then skips it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        if (toolbar != null)
            toolbar.setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // False when showMenu is off, so no menu is shown.
        return showMenu && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home only finishes the screen, going back to whatever started it, and only when
        // isParentReachable allows it.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
