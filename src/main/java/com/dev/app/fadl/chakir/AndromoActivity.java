/*
 * Base screen that every concrete screen extends. onCreate first calls the subclass's
 * setContentView hook, then sets up the support action bar from the subclass's toolbar and parent
 * answers, and last posts onDelayedAdLoad to the window's decor view. Subclasses supply the
 * layout, the analytics title and type, and the parent class names that ActivityHelper checks.
 * Pressing the home item finishes the screen instead of starting any parent.
 */
package com.dev.app.fadl.chakir;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the screen's content through the {@link #setContentView()} hook,
 * shows its title in the action bar with the way up to a parent screen, and loads the ad once the
 * screen is drawn.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent screen to go up to. */
    public static class ActivityHelper {

        /** True when a parent class is named that exists and is not the screen itself. */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    // Each name is loaded with Class.forName. The first one that resolves to a
                    // class other than the screen's own runtime class makes the parent reachable,
                    // and any later names are not checked.
                    if (!Class.forName(name).equals(activity.getClass())) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // a parent that is not in this app cannot be reached
                }
            }
            // An empty array gives false, and so does an array that names only missing classes or
            // the screen itself.
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called with the toolbar's colours once they are known; -1 for a colour that is not. */
    protected void onToolbarSwatchReady(int titleColor, int tint) {
    }

    /** Called once the screen is drawn, to load its ad. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the action bar is looked up, so a bar that the subclass's hook sets up
        // is the one configured below.
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (!isToolbarEnabled()) {
                bar.hide();
            }
            // Up is shown for a detail screen or when the subclass reports a reachable parent, and
            // it is set even when the bar was just hidden.
            bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        // post queues the Runnable on the main thread, so the ad loads only after onCreate has
        // returned and not during it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Ends a screen's own onCreateOptionsMenu once it has inflated its items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // Returns the framework's default answer for this menu, which decides whether the menu is
        // displayed.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item finishes this screen, which leaves the user on whatever sits below it
        // on the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
