/*
 * Drives Audio71201 through its options menu and its track menus and checks what reaches the
 * running services. Each test starts a fresh AppHost, builds the screen, and waits for the
 * playlist to be expanded and playing before it acts. Track menu entries are picked by their group
 * id, the same number TrackListActivity uses as the action, with the item id carrying the row.
 * Results are awaited through host.waitFor, because downloads, playlist managers and the stream
 * host run on real threads.
 */
package com.pridetia.quranaudiolengkap30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;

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
 * The jobs a screen offers through its options and track menus, on Audio71201: its playlist is
 * two asset tracks, a streamed track (row 2), a podcast feed, expanded into the feed's tracks, and
 * a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio71201MenuTest {
    private AppHost host;
    private ActivityController<Audio71201> controller;
    private Audio71201 screen;
    private AudioService audio;

    @Before
    public void openScreen() throws Exception {
        host = AppHost.start();
        audio = host.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio71201.class).setup();
        // setup() takes the screen through create, start and resume, so it binds AudioService and
        // asks its playlist manager to load.
        screen = controller.get();
        // Opened, the screen expands its feed and starts its first track.
        host.waitFor(() -> audio.isPlaying() && audio.getPlaylist().size() == 7);
    }

    @After
    public void close() {
        // The screen is stopped first, so it unbinds and unregisters before host.stop destroys the
        // services and frees port 8089 for the next test.
        controller.pause().stop().destroy();
        host.stop();
    }

    /** Long-presses a track and picks the entry of the given group from its context menu. */
    private void chooseFromTrackMenu(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The chosen item keeps the row as its id, which onContextItemSelected reads back
                // as the playlist position.
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /** The cache entries (groups 12 download, 14 play cached, 19 delete) have no menu line here. */
    private void chooseCacheJob(int row, int group) {
        // The RoboMenuItem id is the row, decoded as the position just as a real menu line would
        // be.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    @Test
    public void repeatAndShuffleModesReachThePlayer() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // Track 1 (2 s) ends and, repeated, starts over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        host.waitFor(audio::isPlaying);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals("Track 1", audio.getCurrentItem().title);
        // A position under 1 s shows the track started over rather than carrying on.
        assertTrue(audio.getCurrentPosition() < 1000);
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        shadowOf(screen).clickMenuItem(R.id.share);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track 1", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackBecomesTheRingtone() throws Exception {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Group 1 on row 1 asks for that track as the ringtone.
        chooseFromTrackMenu(1, 1);

        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void infoDialogShowsTheTrack() throws Exception {
        // Group 6 is the track info entry: it opens the progress dialog, whose preparation starts
        // the metadata lookup for the asset in row 0.
        chooseFromTrackMenu(0, 6);

        // The wait ends only once the latest dialog has a description view, which the progress
        // dialog lacks, so the info dialog has replaced it.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.description_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Placeholder tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void streamedTrackIsDownloadedPlayedFromTheCacheAndDeleted() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = "http://localhost:8089/stream1.wav";

        chooseCacheJob(2, 12);
        host.waitFor(() -> cache.isCached(uri));
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        chooseCacheJob(2, 14);
        host.waitFor(() -> audio.isPlaying() && uri.equals(audio.getCurrentItem().uri));
        // Played from the cache, the track comes from the downloaded file rather than the stream
        // host.
        assertFalse(audio.isStreaming());

        chooseCacheJob(2, 19);
        host.waitFor(() -> !cache.isCached(uri));
        assertFalse(file.exists());
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Playlist before = audio.getPlaylist();

        shadowOf(screen).clickMenuItem(R.id.refresh);

        // The refresh is awaited by identity: the service must hold a new Playlist object, not the
        // same one changed.
        host.waitFor(() -> audio.getPlaylist() != before);
        Playlist refreshed = audio.getPlaylist();
        assertNotSame(before, refreshed);
        assertEquals("Stream 3", refreshed.getItem(5).title);
        assertNotNull(Audio71201_PlaylistManager.getCurrentPlaylist());
    }
}
