package com.fensaza.threedeesound;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The playlist screens' base: it sets the screen's layout through the setContentView() hook,
 * shows the toolbar (the action bar) with the screen's title and, where a parent is reachable, Up
 * to the parent screen; it tells the screen when the toolbar's colours are settled and when to
 * load its ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** How long after the screen resumes its ad is loaded, in milliseconds. */
    private static final long AD_DELAY = 1000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells which UI styles the device can show. */
    public static class ThemeHelper {
        /** The "material" style needs Android 5.0 or later; no other style is offered. */
        public boolean hasTheme(final Context context, final String style) {
            return "material".equals(style) && Build.VERSION.SDK_INT >= 21;
        }
    }

    /** Sets the screen's layout; onCreate calls it. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether the screen colours the status bar itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A detail screen always offers Up. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of the screens that Up may go to, the first that exists winning. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has no image to take a colour swatch from: the screen keeps its own colours.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(final int titleResId) {
        setTitle(titleResId);
    }

    /** The toolbar's colours, -1 where there is none; the screen colours its controls to match. */
    protected void onToolbarSwatchReady(final int swatchColor, final int luminanceColor) {
    }

    /** The screen has inflated its menu; the base has no common items to add. */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean withCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home && (isDetailActivity() || isParentReachable())) {
            for (final String name : getParentClassNamesArray()) {
                try {
                    startActivity(new Intent(this, Class.forName(name)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                } catch (final ClassNotFoundException e) {
                    // try the next parent
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(delayedAdLoad, AD_DELAY);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Called a while after the screen resumes, for it to load its ad. */
    public void onDelayedAdLoad() {
    }
}
