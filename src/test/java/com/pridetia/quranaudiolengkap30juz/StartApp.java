/*
 * Runs the app inside Robolectric with native graphics, so views draw into real bitmaps. AppHost
 * is started before any activity and stopped in finally on every path. Launcher rows are matched
 * to R.array.launcher_screens by index, so the adapter and the array must list the screens in the
 * same order.
 */
package com.pridetia.quranaudiolengkap30juz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): opens the launcher with AppHost playing the host's part, prints its
 * rows and writes target/launcher.png; with -Dscreen=NAME it taps that row, then the screen's
 * first track, and writes target/NAME.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        try {
            Activity000 launcher = Robolectric.setupActivity(Activity000.class);
            ListView rows = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
            String[] screens = launcher.getResources().getStringArray(R.array.launcher_screens);
            // An empty value, the default, means only the launcher is printed and drawn.
            String wanted = System.getProperty("screen", "");
            int row = -1;
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                System.out.println("launcher row " + i + ": " + rows.getAdapter().getItem(i));
                // Only the simple class name after the last dot is compared; if two entries share
                // it, the later row wins.
                if (screens[i].endsWith("." + wanted)) {
                    row = i;
                }
            }
            write(launcher, "launcher");
            if (wanted.isEmpty()) {
                return;
            }
            if (row < 0) {
                throw new AssertionError("the launcher lists no screen " + wanted);
            }
            shadowOf(rows).performItemClick(row);
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            // Robolectric only records the launcher's intent, so the screen is built from it here;
            // setup takes the activity through create, start and resume.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
            RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
            // The first row is only tapped once the RecyclerView has at least one child.
            host.waitFor(() -> tracks.getChildCount() > 0);
            tracks.getChildAt(0).performClick();
            // The running AudioService is fetched so the run can wait for playback and print the
            // current item's title.
            AudioService audio = host.service(AudioService.class);
            host.waitFor(audio::isPlaying);
            System.out.println(wanted + " plays: " + audio.getCurrentItem().title);
            write(screen, wanted);
        } finally {
            host.stop();
        }
    }

    private static void write(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Before layout the decor view can measure 0 by 0, and createBitmap rejects a zero size,
        // so at least 1 pixel is used each way.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target folder, so it must already exist.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
