/*
 * Shows the launcher list of screen titles and starts the matching screen when a row is tapped.
 * The row position indexes both arrays, so the two arrays must list the same screens in the same
 * order.
 */
package com.fensaza.threedeesound;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the playlist screens by title and opens the one tapped. */
public class MainActivity extends ListActivity {
    /**
     * Parallel to TITLES: entry i is the screen opened for title i.
     */
    static final Class<? extends Activity>[] SCREENS = new Class[]{Audio484692.class, Audio484693.class, Audio484694.class, Audio484695.class,
        Audio484696.class, Audio484697.class, Audio484698.class, Audio484700.class};
    static final int[] TITLES = {R.string.Audio484692_activity_title, R.string.Audio484693_activity_title,
        R.string.Audio484694_activity_title, R.string.Audio484695_activity_title,
        R.string.Audio484696_activity_title, R.string.Audio484697_activity_title,
        R.string.Audio484698_activity_title, R.string.Audio484700_activity_title};

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            // Titles are resolved once, when the list is created.
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(final ListView list, final View row, final int position, final long id) {
        // The adapter's rows follow TITLES, so the position picks the same index in SCREENS.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
