/*
 * Tests AudioCacheService by sending it action intents and reading the broadcasts it posts through
 * LocalBroadcastManager. An in-process HttpServer serves a 100000-byte track, answering Range
 * requests with 206, and an HTML page under an .mp3 name. Started services are not run for the
 * test, so await drains each intent the code started and hands it to a FileDownloader kept across
 * calls or to a fresh saver, loader or updater. await then idles the main looper and looks for the
 * wanted broadcast. Each test starts with the shared cache entry cleared and a freshly bound
 * service.
 */
package com.pridetia.quranaudiolengkap30juz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Drives AudioCacheService through its intents and binder, as the screens do, against a small
 * local HTTP server. The test plays the system's part: it runs each service the code starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every action, broadcast and extra name; names are built by concatenating a suffix
     * onto it.
     */
    private static final String P = "com.pridetia.quranaudiolengkap30juz.";
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Filled in setUp so that each index holds its own low byte, which means a range served from
     * the wrong offset fails the byte comparison.
     */
    private final byte[] audio = new byte[100000];
    /**
     * Range headers as the server received them, with null for a plain request; synchronized
     * because the HttpServer handler writes from the server's thread while the test reads.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Appended by receiver on the main looper and consumed by await, which removes each match it
     * returns.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;
    /**
     * Created on the first FileDownloader start and reused, so later starts reach the same
     * instance, as they would for a real started service.
     */
    private FileDownloader downloader;
    /**
     * One counter shared by every onStartCommand call to either service, so each call gets a new,
     * higher id.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < audio.length; i++) {
            // The cast wraps every 256, so index 300 holds 44.
            audio[i] = (byte) i;
        }
        // Port 0 lets the OS pick a free port; base is built from the port actually bound once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Strips the non-digits from a header of the form bytes=N-, so bytes=40000- gives a
            // start of 40000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Sends 206 with the remaining length for a range request and 200 with the full 100000
            // bytes otherwise.
            exchange.sendResponseHeaders(range == null ? 200 : 206, audio.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, from, audio.length - from);
            }
        });
        // Serves HTML under an .mp3 path so that the service's refusal of non-audio content can be
        // checked.
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html>moved</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the static cache entry for CACHE_FILE so that no map carries over from an earlier
        // test in the same process.
        AudioCacheService.putCache(CACHE_FILE, null);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // With the default category listed, the filter also matches broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "SAVED", "LOADED")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Binding also loads the cache file. With no file yet, that load ends in an ERROR
        // broadcast, which a test has to consume or clear.
        service = bind();
    }

    /** LocalBroadcastManager outlives the test, so the receivers leave with it. */
    @After
    public void tearDown() {
        // Nothing else destroys the services built by hand, so they are ended here before the
        // receiver and server go.
        service.onDestroy();
        if (downloader != null) {
            downloader.onDestroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** Binds as the screens do and opens the shared cache file. */
    private AudioCacheService bind() {
        AudioCacheService s = Robolectric.buildService(AudioCacheService.class).create().get();
        // The instance is taken from the binder's serviceRef, the reference the screens get,
        // rather than from the controller.
        s = (AudioCacheService) ((ServiceBinder<?>) s.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
        // The outcome arrives as a LOADED or ERROR broadcast only after await has run the services
        // this starts.
        s.load(CACHE_FILE);
        return s;
    }

    private void send(String action, String uri) {
        // An explicit intent to AudioCacheService: DOWNLOAD becomes P +
        // "AudioCache.action.DOWNLOAD", and the URI goes in extra.FROM_URI (null for SAVE_CACHE).
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        // Delivered by calling onStartCommand directly, with the next start id.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Runs the services the code has started and waits, up to 10 s, for a broadcast. */
    private Intent await(String broadcast) throws Exception {
        // 1000 rounds with a 10 ms sleep make the 10 s bound.
        for (int i = 0; i < 1000; i++) {
            Intent next;
            // Drains the started-service intents in order; an intent for any class not listed is
            // dropped.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                if (name.equals(FileDownloader.class.getName())) {
                    if (downloader == null) {
                        downloader = Robolectric.buildService(FileDownloader.class).create().get();
                    }
                    downloader.onStartCommand(next, 0, ++startId);
                } else if (name.equals(AudioCacheSaver.class.getName())) {
                    // Saver, loader and updater each get a fresh instance, and onHandleIntent runs
                    // at once on the test thread.
                    Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next);
                } else if (name.equals(AudioCacheLoader.class.getName())) {
                    Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next);
                } else if (name.equals(AudioCacheUpdater.class.getName())) {
                    Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(next);
                }
            }
            // Idling the main looper delivers the broadcasts LocalBroadcastManager has queued into
            // broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent b : broadcasts) {
                if (b.getAction().equals(P + "AudioCache.broadcast." + broadcast)) {
                    // The removal is followed straight away by the return, so the loop never
                    // advances its iterator after the list changes; a later await needs a fresh
                    // broadcast.
                    broadcasts.remove(b);
                    return b;
                }
            }
            // Gives work on other threads, such as the server's handler, time before the next
            // round.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + broadcast + " broadcast");
    }

    private String download(String name) throws Exception {
        send("DOWNLOAD", base + name);
        Intent done = await("DOWNLOADED");
        // Confirms the DOWNLOADED broadcast is for this URI and returns its TO_PATH, where the
        // file was written.
        assertEquals(base + name, done.getStringExtra(P + "extra.FROM_URI"));
        return done.getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws Exception {
        String path = download("track.mp3");

        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(base + "track.mp3"));
        assertEquals(path, service.getFilePath(base + "track.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(base + "track.mp3").state);

        // Asked for again, the cached file is reused and the ongoing notification goes.
        send("DOWNLOAD", base + "track.mp3");
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadResumesAPartFileWithARange() throws Exception {
        // Puts the first 40000 bytes at the path the cache map would choose for this URI, plus
        // .part.
        File part = new File(AudioCacheMap.EMPTY.createFilePath(base + "track.mp3") + ".part");
        part.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(audio, 0, 40000);
        }

        String path = download("track.mp3");

        // Exactly one request was made, and it asked only for the remaining 60000 bytes.
        assertEquals(Arrays.asList("bytes=40000-"), ranges);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertFalse(part.exists());
    }

    @Test
    public void cacheMapIsSavedAndLoadedAgain() throws Exception {
        String path = download("track.mp3");
        // Records a progress of 1234 so the reload can be checked for progress as well as for the
        // download.
        service.setProgress2(base + "track.mp3", 1234);
        send("SAVE_CACHE", null);
        assertEquals(CACHE_FILE, await("SAVED").getStringExtra(P + "extra.FILENAME"));
        // Destroys the service and clears the static entry, so the next bind has to read the saved
        // file instead of reusing the map in memory.
        service.onDestroy();
        AudioCacheService.putCache(CACHE_FILE, null);

        service = bind();
        assertEquals(CACHE_FILE, await("LOADED").getStringExtra(P + "extra.FILENAME"));
        CacheItem item = service.getItem(base + "track.mp3");
        assertTrue(item.downloaded);
        assertEquals(path, service.getFilePath(base + "track.mp3"));
        assertEquals(1234, item.progress);
    }

    @Test
    public void cancelledAndFailedDownloadsEndInTheirBroadcasts() throws Exception {
        // Cancelled while the request waits for the downloader.
        send("DOWNLOAD", base + "track.mp3");
        service.cancelDownload(base + "track.mp3");
        Intent change;
        // Other STATUS_CHANGE broadcasts may arrive first, so they are skipped until one reports
        // CANCELLED.
        do {
            change = await("STATUS_CHANGE");
        } while (!"CANCELLED".equals(change.getStringExtra(P + "extra.STATUS")));
        assertEquals(base + "track.mp3", change.getStringExtra(P + "extra.FILE"));
        // Drops the ERROR of the first load, which finds no cache file.
        broadcasts.clear();

        send("DOWNLOAD", base + "missing.mp3");
        // The server has no context for /missing.mp3, so HttpServer answers 404, and the error
        // text carries that status.
        assertTrue(await("ERROR").getStringExtra(P + "extra.FILE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(base + "missing.mp3").state);

        // An html page where audio was asked for is refused.
        send("DOWNLOAD", base + "page.mp3");
        assertTrue(await("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        // After the refusal, no file is left at the path the cache gives this URI.
        assertFalse(new File(service.getFilePath(base + "page.mp3")).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String path = download("track.mp3");

        send("DELETE", base + "track.mp3");
        Intent deleted = await("DELETED");

        // DELETED names the path of the file it removed.
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(base + "track.mp3"));
    }
}
