/*
 * Shared base for the app's screens: onCreate installs the subclass layout and sets up the support
 * action bar, onPostCreate hands the toolbar colour to the subclass, and onStart logs analytics.
 * Up navigation goes through ParentChecker, which takes the subclass's candidate parent class
 * names and returns the first one that both loads as a class and is declared as an activity of
 * this package. onOptionsItemSelected starts that parent with CLEAR_TOP and finishes the current
 * screen. Subclasses implement the abstract hooks, and the base calls them in the lifecycle order
 * above.
 */
package com.mivorio.dev473014.app741298;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens. onCreate sets the subclass's layout, so a subclass can look
 * up its views right after super.onCreate. The title is shown in the support action bar, which
 * offers Up only when a parent screen is reachable. Every start of the screen is reported to
 * AnalyticsTracker as a page view.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether a screen has a parent to go Up to. A parent is one of the class names of
     * getParentClassNamesArray() that exists and is declared in the manifest as an activity of
     * this package.
     */
    public static class ParentChecker {

        /**
         * The variant names the look of the screens that may serve as parent; this app has only
         * one, so it does not change the answer.
         */
        public boolean isReachable(final Activity activity, final String variant) {
            return findParent(activity) != null;
        }

        /**
         * The first reachable parent of the activity, or null if there is none.
         */
        static ComponentName findParent(final Activity activity) {
            // Only subclasses of this base can name candidate parents, so any other activity has
            // none.
            if (!(activity instanceof MivorioActivity)) {
                return null;
            }
            final String[] classNames = ((MivorioActivity) activity).getParentClassNamesArray();
            if (classNames == null) {
                return null;
            }
            // Names are tried in array order, so earlier names take priority over later ones.
            for (final String className : classNames) {
                final ComponentName parent = new ComponentName(activity.getPackageName(), className);
                try {
                    // Class.forName checks that the class exists in the app, and getActivityInfo
                    // checks that the manifest declares it. If either fails, the name is skipped.
                    Class.forName(className);
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // Not a screen of this app: try the next name.
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /** True if Up leads to a parent screen. */
    protected abstract boolean isParentReachable();

    /** True if the screen shows its action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True for a detail screen, false for a top-level one. */
    protected abstract boolean isDetailActivity();

    /** True if the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The activity type reported with each page view. */
    protected abstract String getActivityTypeForAnalytics();

    /** The screen's title as analytics names it. */
    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the screens that may serve as this one's parent. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the toolbar colours are known, with the toolbar's background colour (-1 if
     * unknown) and a colour for the controls (-1: take it from the toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int themeColor);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs straight after super.onCreate so the layout is in place before the action bar
        // is read and set up below.
        setContentView();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A hidden action bar still gets its Up setting, so showing it later needs no extra
            // setup.
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The subclass's views exist by now: they take the toolbar's colour (the theme's colorPrimary,
     * which the action bar shows), with control colours from the toolbar theme.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // startSession comes before logPageView on each start, and neither keeps any per-screen
        // state in this class.
        AnalyticsTracker.startSession();
        AnalyticsTracker.logPageView(getActivityTypeForAnalytics());
    }

    /**
     * Shows the title in the action bar.
     */
    protected void setToolbarTitle(final int resId) {
        // setTitle also sets the activity's own title, not just the action bar's. The action bar
        // may be absent, hence the null check before setting it there.
        setTitle(resId);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) once it has inflated its items. The base adds no
     * items of its own, so isVisible has nothing to show; the menu is always displayed.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean isVisible) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up (the home item) returns to the reachable parent screen.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // isParentReachable is checked first, so a subclass can turn Up off even when a parent
        // exists.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final ComponentName parent = ParentChecker.findParent(this);
            if (parent != null) {
                // CLEAR_TOP brings back an existing parent instance in the task and removes the
                // screens above it, rather than stacking a new copy; finish then closes this
                // screen.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Other items, and Up when no parent is found, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
