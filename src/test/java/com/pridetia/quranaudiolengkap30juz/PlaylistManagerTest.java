/*
 * Drives Audio71201_PlaylistManager one intent at a time. Each helper builds an intent the way the
 * screen does, runs it through onHandleIntent on a freshly created service, and drains the main
 * looper so that local broadcasts reach the receiver registered in setUp. The helper then returns
 * the last broadcast caught. The current playlist and its PlaylistStatus are set and read through
 * the manager's static methods, so each test arranges them before sending an intent and checks
 * them afterwards. The expand test serves its feed from a StreamHost on a free port, and tearDown
 * stops that host.
 */
package com.pridetia.quranaudiolengkap30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pridetia.quranaudiolengkap30juz.stubs.StreamHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LOAD, EXPAND and SAVE through Audio71201_PlaylistManager's own intents, as its screen sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * ACTION and EXTRA are prefixes: actions are ACTION + "action.X", broadcasts are ACTION +
     * "broadcast.X" and extras are EXTRA + name. The receiver strips ACTION, so the actions list
     * holds entries such as "broadcast.PLAYLIST_SAVED".
     */
    private static final String ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager.";
    private static final String EXTRA = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.";
    private static final String FILE = "Audio71201_playlist.json";
    private static final String ID = "Audio71201/playlist";

    /** The screen's four track arrays, by resource id. */
    private static final Map<Integer, String[]> arrays = new HashMap<Integer, String[]>();

    /** The manager, with its track arrays taken from the map above. */
    public static class Manager extends Audio71201_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources real = super.getResources();
            // The real assets, metrics and configuration are wrapped so that every other lookup
            // still works. Only getStringArray is answered from the static map, so the resource
            // ids 1 to 4 carried by the EXPAND intent resolve to the test's arrays, and an id
            // never put into the map gives null.
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays.get(id);
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * actions collects the suffix of every broadcast since handle last cleared it, while received
     * keeps only the newest broadcast.
     */
    private final List<String> actions = new ArrayList<String>();
    private Intent received;
    private StreamHost host;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(ACTION + "broadcast." + broadcast);
        }
        // IntentFilter.match rejects an intent carrying any category the filter lacks, so DEFAULT
        // is added to let broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received = intent;
                actions.add(intent.getAction().substring(ACTION.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // host is only set by the expand test, which also nulls it after stopping it, so each host
        // is stopped once.
        if (host != null) {
            host.stop();
        }
    }

    /** Has a new manager handle the intent; returns the last broadcast it sent. */
    private Intent handle(Intent intent) {
        // Clearing first means that a null return shows no broadcast arrived for this intent.
        received = null;
        actions.clear();
        // create runs onCreate so the service has its context. onHandleIntent is then called
        // directly, so the work runs on the test thread.
        Manager manager = Robolectric.buildService(Manager.class, intent).create().get();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-thread handler, so the receiver only sees
        // the broadcasts once the paused main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    private Intent load(long maxAgeMillis) {
        Intent intent = new Intent(ACTION + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // MAX_AGE_MILLISECS is how old the saved file may be for LOAD to accept it. The tests use
        // one day to get FRESH, and 10 ms after a 20 ms sleep to get STALE.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return handle(intent);
    }

    private Intent save() {
        Intent intent = new Intent(ACTION + "action.SAVE");
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return handle(intent);
    }

    private static Playlist playlist(String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "FILE");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Placeholder tracks");
        expander.author = "Author";
        // The file names are passed as the first two arrays, with an empty third array and every
        // type FILE, so getItem(i).uri is the i-th name.
        return expander.expand(files, files, new String[0], types).build();
    }

    private PlaylistStatus status() {
        return Audio71201_PlaylistManager.getStatus(app);
    }

    @Test
    public void saveThenLoadFreshStaleAndMissing() throws Exception {
        // SAVE writes the current playlist to FILE in the app's files directory; the broadcast
        // echoes the file name and the status becomes SAVED.
        Audio71201_PlaylistManager.setCurrentPlaylist(playlist("track1.wav", "track2.wav"));
        Intent saved = save();
        assertEquals(ACTION + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(FILE, saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // With no current playlist left, the checks after LOAD can only pass if the playlist was
        // read back from the file.
        Audio71201_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = load(86400000L);
        assertEquals(ACTION + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = Audio71201_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, playlist.size());
        assertEquals("track2.wav", playlist.getItem(1).uri);
        assertEquals("Author", playlist.author);

        // The file is now at least 20 ms old, so a 10 ms maximum age turns the same file into
        // STALE and nothing is loaded.
        Thread.sleep(20);
        Intent stale = load(10L);
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());

        // deleteFile only returns true when the file existed, so this also confirms that it was
        // still there.
        assertTrue(app.deleteFile(FILE));
        Intent missing = load(86400000L);
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // A file that holds no playlist ends the load in an error, not in a load still running.
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        Intent broken = load(86400000L);
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandReplacesTheFeedByItsItemsAndSaves() throws Exception {
        // Port 0 lets the system choose a free port; the folder path is resolved against the
        // working directory.
        host = StreamHost.start(0, new File("stubs/streamhost"));
        String feed = "http://localhost:" + host.getPort() + "/feed.xml";
        // Ids 1 to 4 are the files, titles, descriptions and track types that the *_RES_ID extras
        // below name. The second track is a PODCAST whose uri is the feed.
        arrays.put(1, new String[] {"track1.wav", feed});
        arrays.put(2, new String[] {"Asset track", "Feed"});
        arrays.put(3, new String[] {"", ""});
        arrays.put(4, new String[] {"FILE", "PODCAST"});
        // The screen sets its placeholder playlist before it asks for the expansion.
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
        placeholder.id = ID;
        Audio71201_PlaylistManager.setCurrentPlaylist(placeholder.build());

        Intent intent = new Intent(ACTION + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", 1);
        intent.putExtra(EXTRA + "TITLES_RES_ID", 2);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(intent);

        // One intent both expands and saves, and the expansion is broadcast before the save.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), actions);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio71201_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, expanded.id);
        // Four items: the FILE entry plus the feed's items, which take the PODCAST entry's place.
        assertEquals(4, expanded.size());
        assertEquals("track1.wav", expanded.getItem(0).uri);
        // StreamHost lists audio files sorted by name, and the feed's items keep that order, so
        // index 1 holds the feed's first enclosure.
        AudioItem fromFeed = expanded.getItem(1);
        assertEquals("http://localhost:" + host.getPort() + "/stream1.wav", fromFeed.uri);
        // Items taken from the feed are expected to be downloadable FILE tracks rather than
        // PODCAST ones, with the feed's itunes:author as their artist.
        assertEquals(AudioItem.TrackType.FILE, fromFeed.type);
        assertTrue(fromFeed.isDownloadable());
        assertEquals("Stream host stand-in", fromFeed.artist);

        // Without the host the feed can't be read: the expansion ends in an error.
        host.stop();
        host = null;
        // The first run replaced the current playlist with the expanded one, so the placeholder is
        // set again before the second EXPAND.
        Audio71201_PlaylistManager.setCurrentPlaylist(placeholder.build());
        // Without SAVE_AFTER_EXPANDING no save follows, and the error broadcast carries no
        // FILENAME, as the last check expects.
        intent.removeExtra(EXTRA + "SAVE_AFTER_EXPANDING");
        Intent error = handle(intent);
        assertEquals(ACTION + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertNull(error.getStringExtra(EXTRA + "FILENAME"));
    }
}
