/*
 * Drives the app end to end under Robolectric with native graphics. It prepares the host state,
 * opens the launcher and prints its entries, then clicks the one whose screen class's simple name
 * equals the screen property. It then builds the activity the click started and waits until its
 * list shows rows. Each screen's titles go to standard output, and a PNG of its window goes under
 * target/screens.
 */
package com.fensaza.threedeesound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Runs the app under Robolectric from its launcher, as README's start command does: the host's
 * part (the stream server, and the services the app starts and binds), then the launcher and the
 * playlist screen named by -Dscreen (the first one by default), each printed and saved as a PNG
 * in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void run() throws Exception {
        // Server, track info and binding must be in place before the launcher starts, or the app's
        // first requests find nothing.
        ServiceHost.startStreamServer();
        ServiceHost.knowTheTracks();
        final ServiceHost host = new ServiceHost();
        host.bindable(AudioService.class);

        final Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = ((MainActivity) launcher).getListView();
        System.out.println("== " + launcher.getTitle());
        int position = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final String title = (String) list.getAdapter().getItem(i);
            System.out.println("  " + title);
            // SCREENS is indexed in step with the adapter; with no property or no match, position
            // stays 0.
            if (MainActivity.SCREENS[i].getSimpleName().equals(System.getProperty("screen"))) {
                position = i;
            }
        }
        screenshot(launcher, "launcher");

        shadowOf(list).performItemClick(position);
        final Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The started intent is passed on, so the screen gets whatever the launcher put in it.
        final Activity screen = Robolectric.buildActivity(MainActivity.SCREENS[position], intent).setup().get();
        final RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits for an adapter with items and at least one laid-out child, so the printout and
        // screenshot show rows.
        host.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0 && recycler.getChildCount() > 0);
        System.out.println("== " + screen.getTitle());
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            System.out.println("  " + ((PlaylistAdapter) recycler.getAdapter()).getItem(i).title);
        }
        System.out.println("  [" + ((TextView) screen.findViewById(R.id.track_title)).getText() + "]");
        screenshot(screen, screen.getClass().getSimpleName());
        // Destroying the services last keeps their receivers from reaching later tests.
        host.stopAll();
    }

    private static void screenshot(final Activity activity, final String name) throws IOException {
        final View view = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        final File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (" + file + ")");
    }
}
