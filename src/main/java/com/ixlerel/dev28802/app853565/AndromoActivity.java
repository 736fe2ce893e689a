package com.ixlerel.dev28802.app853565;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the screens: sets the content through the setContentView() hook, puts up the support
 * Toolbar and leads Up to the first parent class.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Whether the Toolbar shows Up, which leads to the first class of getParentClassNamesArray().
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's content; called by onCreate before it returns.
     */
    protected abstract void setContentView();

    /**
     * False leaves the window and status-bar colours to the theme, which is all this base does.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int resId) {
        getSupportActionBar().setTitle(resId);
    }

    /**
     * Called once the screen is set up, when ads may load. The base loads none itself.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Toolbar colours for the screen's controls and tint; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int controlsColor, int tintColor) {
    }

    /**
     * Finishes the screens' options menu. The base has no items of its own to add, so the flag
     * changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent upIntent = new Intent();
            upIntent.setClassName(this, getParentClassNamesArray()[0]);
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ThemeChecker {
        /**
         * True when the name of the app theme contains themeName, e.g. "material" for
         * AppTheme.Material.
         */
        public boolean hasTheme(Context context, String themeName) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US));
        }
    }
}
