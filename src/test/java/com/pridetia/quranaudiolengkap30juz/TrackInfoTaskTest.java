/*
 * Runs the three metadata AsyncTasks for real and checks what reaches their callbacks.
 * AssetMetadataTask and FileMetadataTask read tags through MediaMetadataRetriever, whose
 * Robolectric shadow answers from metadata registered for each data source. StreamInfoTask is
 * given a uri ending in /stream, while the local JDK HttpServer only answers /7.html, using
 * whatever pageType and page hold at that moment. finish blocks on a task's background result and
 * then idles the main looper, so that onPostExecute reaches the listener before the checks run.
 */
package com.pridetia.quranaudiolengkap30juz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    private String pageType;
    private String page;
    /**
     * errors joins code and uri with a space, in callback order; results collects every metadata
     * object passed to onMetadata.
     */
    private final List<String> errors = new ArrayList<>();
    private final List<TrackMetadata> results = new ArrayList<>();

    private final StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onError(String uri, int code) {
            errors.add(code + " " + uri);
        }
    };

    @Before
    public void startHost() throws Exception {
        // Port 0 picks a free port on loopback; a backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            // page and pageType are read on every request, so each test sets them before executing
            // a task.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", pageType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopHost() {
        server.stop(0);
    }

    /** Waits for the task's background part, then runs its result on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits up to 10 s and rethrows a failure from doInBackground. onPostExecute is posted
        // to the paused main looper, which idle then runs.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String streamUri() {
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void assetAndFileTasksHandTheListenerTheFilesTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow looks tags up by data source: the asset's descriptor with offset 0 and full
        // length here, and the plain path below, so each task sees only the tags registered for
        // the way it opens the file.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Part One");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // Giving the path a different artist shows that FileMetadataTask opens the file by path
        // and not through the asset's descriptor.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Other");
        List<TrackInfo> infos = new ArrayList<>();

        finish(new AssetMetadataTask(infos::add).execute(asset));
        finish(new FileMetadataTask(infos::add).execute(file.getPath()));

        assertEquals(2, infos.size());
        TrackInfo fromAsset = infos.get(0);
        // No genre was registered, and the asset task is expected to report it as an empty string
        // rather than null.
        assertArrayEquals(new String[]{"Reader", "Part One", "2001", ""},
                new String[]{fromAsset.artist, fromAsset.album, fromAsset.year, fromAsset.genre});
        assertEquals("Other", infos.get(1).artist);
    }

    @Test
    public void streamTaskParsesTheHostsStatusLine() throws Exception {
        pageType = "text/html";
        // Fields in order: 12 current, 1 online, 40 peak, 100 max and 9 unique listeners, then 128
        // kbps. Only the first six commas split, so the title keeps its own comma.
        page = "<html><body>12,1,40,100,9,128,Part One, verse 2</body></html>";

        finish(new StreamInfoTask(listener).execute(streamUri()));

        assertEquals(0, errors.size());
        TrackMetadata metadata = results.get(0);
        assertArrayEquals(new int[]{12, 1, 40, 100, 9, 128}, new int[]{metadata.currentListeners,
                metadata.online, metadata.peakListeners, metadata.maxListeners,
                metadata.uniqueListeners, metadata.bitrate});
        assertEquals("Part One, verse 2", metadata.getStreamTitle());
    }

    @Test
    public void unreadableStatusPagesReachTheErrorCallbackThenEmptyMetadata() throws Exception {
        int closedPort;
        // The socket is closed right away, leaving a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://localhost:" + closedPort + "/stream";
        finish(new StreamInfoTask(listener).execute(unreachable));

        pageType = "text/html";
        page = "<html><body>Welcome to the station</body></html>";
        finish(new StreamInfoTask(listener).execute(streamUri()));

        pageType = "audio/mpeg";
        page = "ID3";
        finish(new StreamInfoTask(listener).execute(streamUri()));

        // Codes in order: -2 for the unreachable host, -1 for an HTML page without the status
        // fields, and -3 for an audio answer. Each error carries the uri the task was given.
        assertEquals(List.of("-2 " + unreachable, "-1 " + streamUri(), "-3 " + streamUri()), errors);
        assertEquals(3, results.size());
        for (TrackMetadata metadata : results) {
            // Each failure still calls onMetadata, always with the one shared
            // TrackMetadata.empty() instance.
            assertSame(TrackMetadata.empty(), metadata);
        }
    }
}
