package com.evretec.prank.sounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the action bar, and holds the hooks the
 * screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Nested and public so that screens can ask about up navigation from outside this hierarchy.
     */
    public static class ThemeHelper {

        /**
         * Whether the screen can go up to a parent: the manifest names one for it. Every theme of
         * the app has an action bar, so the theme does not change the answer.
         */
        public boolean isReachable(Activity activity, String theme) {
            // A null parent name means there is nowhere to go up to.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    /**
     * Sets the screen's layout; onCreate calls it first.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before the action bar is read, so the up arrow is set once
        // the layout is in place.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // The up arrow is shown only for screens that keep the toolbar and override
        // isParentReachable; the default answer is false.
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * AppCompat passes the window title on to the action bar.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes a screen's options menu; the flag asks for base items, of which this app has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The inflater and the flag are ignored; only the platform's default handling runs.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads are to be loaded again; the app has none of its own to load.
     */
    public void onDelayedAdLoad() {
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Default false: screens without an override get no up arrow.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * A hook for the action bar's colour (and its title's, -1 when the theme's); the app's theme
     * gives no custom colour, so nothing calls it.
     */
    protected void onToolbarSwatchReady(int swatch, int titleSwatch) {
    }
}
