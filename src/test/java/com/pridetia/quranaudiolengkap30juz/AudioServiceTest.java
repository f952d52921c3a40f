/*
 * Tests AudioService's playback states through Robolectric's ShadowMediaPlayer, binding the
 * service as the screens do and sending it start commands for play, pause, next, previous and
 * stop. Each asset's length is read from its WAV header through the file descriptor the service
 * opens, so the shadow player's timing follows the real files. The service's local broadcasts are
 * collected in order, and last picks the newest of a kind for the assertions on state, track index
 * and error text.
 */
package com.pridetia.quranaudiolengkap30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private static final String PREFIX = "com.pridetia.quranaudiolengkap30juz.";

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Filled by the descriptor transform and read by the media info provider; it maps each
   * DataSource to its length in ms.
   */
  private final Map<DataSource, Integer> durations = new HashMap<>();
  private ServiceController<AudioService> controller;
  private AudioService service;
  private int startId;

  @Before
  public void setUp() {
    // The player's host: each asset's length is read from its WAV header through the descriptor
    // the service opened.
    DataSource.setFileDescriptorTransform((fd, offset) -> {
      // The key joins descriptor and offset, so the same file opened at another offset gets its
      // own entry.
      String key = fd + "@" + offset;
      durations.put(DataSource.toDataSource(key), wavDurationMillis(fd, offset));
      return key;
    });
    // Looks up the duration recorded by the transform; the second argument, 0, is the preparation
    // delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durations.get(source), 0));

    IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
    filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
    filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
    filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
    filter.addAction(PREFIX + "broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);

    // No cache service here: remote tracks would be streamed.
    shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    // Bound as the screens bind it, with the START intent.
    Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
    controller = Robolectric.buildService(AudioService.class, start).create();
    // create runs only onCreate; onBind with the START intent returns a ServiceBinder whose
    // serviceRef is the instance under test.
    service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
  }

  private static int wavDurationMillis(FileDescriptor fd, long offset) {
    try {
      FileChannel channel = new FileInputStream(fd).getChannel();
      ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
      // Reading at an absolute position leaves the channel's own position untouched.
      channel.read(header, offset);
      // In a 44-byte WAV header, offset 28 holds the byte rate and offset 40 the data size, so the
      // length in ms is size*1000/rate; 88200 bytes at 44100 bytes/s gives 2000. Multiplying by
      // 1000L keeps size*1000 from overflowing int.
      return (int) (header.getInt(40) * 1000L / header.getInt(28));
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /** Tracks A, B and C: the assets audio/track1.wav (2 s), track2.wav (3 s) and track3.wav (4 s). */
  private Playlist playlist() {
    return playlist("track1.wav", "track2.wav", "track3.wav");
  }

  private Playlist playlist(String... files) {
    // Titles are cut to the number of files, so a playlist here holds at most three items, each
    // typed FILE with an empty string in the third array.
    String[] titles = {"A", "B", "C"};
    String[] empty = new String[files.length];
    String[] types = new String[files.length];
    Arrays.fill(empty, "");
    Arrays.fill(types, "FILE");
    // The playlist id is the one the autoplay test sends in PLAYLIST_ID.
    return new Playlist.PlaylistExpander("Test/playlist", "Test")
        .expand(files, Arrays.copyOf(titles, files.length), empty, types).build();
  }

  private void send(String action, Integer trackIndex) {
    Intent intent = new Intent(action, null, app, AudioService.class);
    if (trackIndex != null) {
      intent.putExtra(PREFIX + "extra.TRACK_INDEX", (int) trackIndex);
    }
    // withIntent sets the intent that startCommand delivers; idling the main looper then runs the
    // player callbacks and broadcasts that were posted.
    controller.withIntent(intent).startCommand(0, ++startId);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Scans every broadcast and keeps the newest match, or null if there is none.
   */
  private Intent last(String broadcast) {
    Intent found = null;
    for (Intent intent : broadcasts) {
      if (intent.getAction().equals(PREFIX + "broadcast." + broadcast)) {
        found = intent;
      }
    }
    return found;
  }

  private String lastState() {
    return last("STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE");
  }

  @Test
  public void playOfAnAssetTrackReachesPlaying() {
    service.setPlaylist(playlist());
    // Index 1 is B, the 3 s asset, hence 3000 ms for the duration.
    send(service.getPlayAction(), 1);

    assertEquals(1, last("TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
    assertEquals("Playing", lastState());
    assertTrue(service.isPlaying());
    assertEquals("B", service.getNowPlayingText());
    assertEquals(3000, service.getDuration());
  }

  @Test
  public void pauseResumeNextPreviousAndStop() {
    service.setPlaylist(playlist());
    send(service.getPlayAction(), 0);

    send(service.getPauseAction(), null);
    assertEquals("Paused", lastState());

    // PLAY of the paused track resumes it rather than loading it again.
    int trackChanges = broadcasts.size();
    send(service.getPlayAction(), 0);
    assertEquals("Playing", lastState());
    assertEquals(trackChanges + 1, broadcasts.size());

    send(service.getNextAction(), null);
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    assertEquals("B", service.getCurrentItem().title);
    assertTrue(service.isPlaying());

    send(service.getPreviousAction(), null);
    assertEquals("A", service.getCurrentItem().title);
    assertTrue(service.isPlaying());

    send(service.getStopAction(), null);
    assertEquals("Stopped", lastState());
    assertTrue(service.isStopped());
    assertFalse(service.hasTrack());
    // With the player stopped and no track held, the position reads -1.
    assertEquals(-1, service.getCurrentPosition());
  }

  @Test
  public void endOfTheLastTrackUnderEachRepeatMode() {
    // Each row gives the repeat mode, the state expected after track C ends, and the TRACK_CHANGED
    // index expected, with -1 meaning none.
    String[][] cases = {{"OFF", "Stopped", "-1"}, {"ONE_TRACK", "Playing", "2"}, {"ALL_TRACKS", "Playing", "0"}};
    for (String[] c : cases) {
      Playlist playlist = playlist();
      service.setPlaylist(playlist);
      service.setRepeatMode(Playlist.RepeatMode.valueOf(c[0]));
      // Index 2 is C, the last of three and 4 s long.
      send(service.getPlayAction(), 2);
      // Cleared so that only broadcasts caused by C's ending are checked.
      broadcasts.clear();

      // 4100 ms of looper time passes C's 4000 ms but is too short for a following 2 s track to
      // end as well.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));

      assertEquals(c[0], c[1], service.getState().name());
      Intent trackChanged = last("TRACK_CHANGED");
      // A missing TRACK_CHANGED reads as -1, the value OFF expects.
      int next = trackChanged != null ? trackChanged.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1) : -1;
      assertEquals(c[0], Integer.parseInt(c[2]), next);
    }
  }

  @Test
  public void playOfAPlaylistNotHeldStartsWhenItsManagerLoadsIt() {
    // As the cache's autoplay intent asks, with the service holding no playlist.
    Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
    play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
    play.putExtra(PREFIX + "extra.PLAYLIST_ID", "Test/playlist");
    controller.withIntent(play).startCommand(0, ++startId);
    // The service holds no playlist yet, so it stays stopped.
    assertTrue(service.isStopped());

    // Hands over a playlist whose id matches PLAYLIST_ID; after the looper idles, the held request
    // plays track 1, B.
    AudioService.onPlaylistLoaded(playlist());
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(service.isPlaying());
    assertEquals("B", service.getNowPlayingText());
  }

  @Test
  public void anUnplayableSourceEndsInError() {
    // A file name that is not among the three test WAVs.
    service.setPlaylist(playlist("missing.wav"));
    send(service.getPlayAction(), 0);

    Intent error = last("ERROR");
    assertNotNull(error);
    // The message names the track by its title, A.
    assertEquals("Unable to play A", error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    assertTrue(service.isStopped());
  }
}
