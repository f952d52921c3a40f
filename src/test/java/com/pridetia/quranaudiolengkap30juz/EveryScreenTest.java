package com.pridetia.quranaudiolengkap30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pridetia.quranaudiolengkap30juz.stubs.StreamHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every screen the launcher lists opens from its row, lists its tracks and plays the one tapped,
 * and plays its live stream and shows that stream's status; opened again, it leaves that playing.
 */
@RunWith(RobolectricTestRunner.class)
public class EveryScreenTest {
    private AppHost host;

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void eachScreenListsItsTracksAndPlaysTheOneTapped() throws Exception {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        String[] screens = launcher.getResources().getStringArray(R.array.launcher_screens);
        AudioService audio = host.service(AudioService.class);
        for (int row = 0; row < screens.length; row++) {
            shadowOf((ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0))
                    .performItemClick(row);
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            assertEquals(screens[row], opened.getComponent().getClassName());
            Class<? extends Activity> type = Class.forName(screens[row]).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, opened).setup();
            RecyclerView tracks = (RecyclerView) screen.get().findViewById(R.id.recycler);
            host.waitFor(() -> titles(tracks).size() > 0);

            String name = screens[row].substring(screens[row].lastIndexOf('.') + 1);
            List<String> shipped = Arrays.asList(launcher.getResources().getStringArray(
                    launcher.getResources().getIdentifier(name + "_track_titles", "array", launcher.getPackageName())));
            assertEquals(name, shipped.get(0), titles(tracks).get(0));

            // The screen may start its first track by itself; from a stopped player the tap alone plays.
            launcher.startService(new Intent(audio.getStopAction(), null, launcher, AudioService.class));
            host.waitFor(audio::isStopped);
            tracks.getChildAt(0).performClick();
            host.waitFor(audio::isPlaying);
            assertEquals(name, shipped.get(0), audio.getCurrentItem().title);
            PlaylistAdapter adapter = (PlaylistAdapter) tracks.getAdapter();
            assertTrue(name, audio.getCurrentItem().isSameAs(adapter.getItem(0)));

            // The live stream, last: tapped, it plays and goes on; its Info (group 6) reads the host's status.
            int live = adapter.getItemCount() - 1;
            assertEquals(name, "Live 1", adapter.getItem(live).title);
            tracks.scrollToPosition(live);
            host.waitFor(() -> tracks.findViewHolderForAdapterPosition(live) != null);
            tracks.findViewHolderForAdapterPosition(live).itemView.performClick();
            host.waitFor(() -> audio.isPlaying() && audio.getCurrentItem().type.isLiveStream());
            showInfo(screen.get(), live, "Live 1");
            host.waitFor(() -> status().contains("Max listeners: " + StreamHost.MAX_LISTENERS));
            assertTrue(name, status().contains("Bitrate: 128 kbps"));

            // Opened again while its stream plays, the screen leaves the stream playing.
            ActivityController<? extends Activity> again = Robolectric.buildActivity(type, opened).setup();
            for (int round = 0; round < 5; round++) {
                host.waitFor(() -> true);
            }
            assertTrue(name, audio.isPlaying() && audio.getCurrentItem().type.isLiveStream());
            again.pause().stop().destroy();
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void streamStatusIsAskedForAgainOnceItsHostCanBeReached() throws Exception {
        host.stopStreamHost();
        Activity screen = Robolectric.buildActivity(Audio71214.class).setup().get();
        showInfo(screen, 3, "Live 1");
        assertEquals("", status());

        host.restartStreamHost();
        closeInfo(screen);
        showInfo(screen, 3, "Live 1");
        host.waitFor(() -> status().contains("Bitrate: 128 kbps"));
    }

    @Test
    public void fileTrackInfoAfterAStreamsShowsNoStreamStatus() throws Exception {
        Activity screen = Robolectric.buildActivity(Audio71290.class).setup().get();
        showInfo(screen, 3, "Live 1");
        host.waitFor(() -> status().contains("Bitrate: 128 kbps"));

        closeInfo(screen);
        showInfo(screen, 0, "Track 1");
        assertEquals("", status());
    }

    /** Picks Info (context menu group 6) for a row and waits for its dialog. */
    private void showInfo(Activity screen, int row, String title) throws InterruptedException {
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        host.waitFor(() -> text(R.id.title_text).startsWith(title));
    }

    /**
     * Presses OK. Robolectric prepares a managed dialog only when it creates it, so the screen's
     * dialogs are then removed: the next one is prepared for its track, as on Android.
     */
    private void closeInfo(Activity screen) throws InterruptedException {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        for (int id = 1; id <= 3; id++) {
            screen.removeDialog(id);
        }
    }

    /** The stream status lines of the track info dialog last shown, if any. */
    private static String status() {
        return text(R.id.shoutcast_text);
    }

    private static String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog != null ? (TextView) dialog.findViewById(id) : null;
        return view != null ? view.getText().toString() : "";
    }

    private static List<String> titles(RecyclerView tracks) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            titles.add(((TextView) tracks.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }
}
