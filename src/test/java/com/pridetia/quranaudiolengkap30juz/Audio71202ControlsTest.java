/*
 * Opens the Audio71202 screen against a running app host, waits for it to start its first track,
 * then clicks its pause, next and shuffle views. After each click it checks the shared
 * AudioService: paused on Track 1, then playing Track 2, then shuffle mode set.
 */
package com.pridetia.quranaudiolengkap30juz;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Audio71202's own player controls reach the player. */
@RunWith(RobolectricTestRunner.class)
public class Audio71202ControlsTest {

    @Test
    public void pauseNextAndShuffleReachThePlayer() throws Exception {
        AppHost host = AppHost.start();
        try {
            AudioService audio = host.service(AudioService.class);
            ActivityController<Audio71202> controller = Robolectric.buildActivity(Audio71202.class).setup();
            Audio71202 screen = controller.get();
            // Opened, the screen plays its first track.
            host.waitFor(audio::isPlaying);

            screen.findViewById(R.id.pause).performClick();
            // waitFor polls until the player reports paused, and the title check shows that
            // pausing kept Track 1 rather than moving on.
            host.waitFor(audio::isPaused);
            assertEquals("Track 1", audio.getCurrentItem().title);

            screen.findViewById(R.id.next).performClick();
            host.waitFor(() -> audio.isPlaying() && "Track 2".equals(audio.getCurrentItem().title));

            // Shuffle is asserted straight after the click, with no waitFor, so the click has to
            // set the mode before it returns.
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
            controller.pause().stop().destroy();
        } finally {
            // Stopping the host in finally releases it even when an assertion above fails.
            host.stop();
        }
    }
}
