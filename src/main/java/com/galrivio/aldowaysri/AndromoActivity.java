package com.galrivio.aldowaysri;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The app's screens: each sets its content in setContentView(), gets the layout's toolbar as its
 * action bar, with an up button when its parent screen can be reached, and overrides the hooks it
 * needs.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent, named in its manifest entry, is one of the app's screens. */
    public static class ParentReachability {
        /** The theme names the look of the up button; every theme shows one. */
        public boolean isReachable(AndromoActivity activity, String theme) {
            String parent = NavUtils.getParentActivityName(activity);
            if (parent == null) {
                return false;
            }
            String simpleName = parent.substring(parent.lastIndexOf('.') + 1);
            return Arrays.asList(activity.getParentClassNamesArray()).contains(simpleName);
        }
    }

    protected Toolbar toolbar;

    /** Sets the screen's layout, which may hold a toolbar with the id toolbar. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour is the swatch of the screen; its text colour comes from its theme.
        onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The screens that can be parents: the app's list screens. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen goes back to its list with the up button. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Whether the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The toolbar's colours are known: its background, or -1, and its text colour, or -1. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** The screen is shown, and an ad may load into it. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The screen's menu is in place; a detail screen's menu is the same as a list's. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (isDetailActivity()) {
                finish();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
