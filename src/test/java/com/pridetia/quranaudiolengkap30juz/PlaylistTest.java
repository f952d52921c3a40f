/*
 * Checks how Playlist moves between tracks: advance with a reason, previous, setCurrentIndex and
 * shuffle, under each RepeatMode and ShuffleMode. Each test builds a fresh playlist of FILE tracks
 * named track0.wav upward and checks the current index after every step. advance is expected to
 * return false when a completed last track ends the playlist with repeat OFF, and true in every
 * other case checked here.
 */
package com.pridetia.quranaudiolengkap30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pridetia.quranaudiolengkap30juz.Playlist.AdvanceReason;
import com.pridetia.quranaudiolengkap30juz.Playlist.RepeatMode;
import com.pridetia.quranaudiolengkap30juz.Playlist.ShuffleMode;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which track comes next under the repeat and shuffle modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(int count, ShuffleMode shuffleMode) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "FILE";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.shuffleMode = shuffleMode;
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void repeatModesDecideWhatFollowsATrack() {
        Playlist playlist = playlist(3, ShuffleMode.SEQUENTIAL);
        // On a fresh playlist the first completed-track advance selects index 0, not 1.
        assertTrue(playlist.advance(AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        // OFF: a completed last track ends the playlist; next goes round to the first.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        // With repeat OFF a MANUAL advance from the last track still wraps to 0, and previous from
        // 0 wraps back to the last index, 2.
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK: a completed track plays again; next still moves on.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.advance(AdvanceReason.TRACK_COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS: a completed last track goes round to the first.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // The index is 2 from the MANUAL step above, so the completed track is the last one and
        // ALL_TRACKS wraps it to 0.
        assertTrue(playlist.advance(AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        // copy holds the same 20 tracks in list order and serves as the reference for
        // hasSameOrder.
        Playlist playlist = playlist(20, ShuffleMode.SHUFFLE);
        Playlist copy = playlist(20, ShuffleMode.SEQUENTIAL);
        playlist.setCurrentIndex(7);
        // The current index is set before shuffling; the checks below expect track 7 to be first
        // in the new order.
        playlist.shuffle();

        Set<Integer> played = new HashSet<Integer>();
        int[] order = new int[20];
        for (int n = 0; n < 20; n++) {
            order[n] = playlist.getCurrentIndex();
            played.add(order[n]);
            // With repeat OFF, the advance after each of the first 19 tracks succeeds and the one
            // after the twentieth returns false.
            assertEquals(n < 19, playlist.advance(AdvanceReason.TRACK_COMPLETED));
        }
        assertEquals(7, order[0]);
        assertEquals(20, played.size());
        assertFalse(playlist.hasSameOrder(copy));
        assertTrue(playlist.hasSameOrder(playlist));

        // previous walks the same order back.
        assertTrue(playlist.previous());
        // The failed last advance left the index on order[19], so one step back lands on
        // order[18].
        assertEquals(order[18], playlist.getCurrentIndex());
        // In SEQUENTIAL mode the list order counts again.
        playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(4);
        // Once back in SEQUENTIAL, index 4 advances to 5 whatever the shuffled order was.
        playlist.advance(AdvanceReason.MANUAL);
        assertEquals(5, playlist.getCurrentIndex());
    }
}
