/*
 * STAND-IN for the stream host that the app's streamed tracks, stream status pages and remote
 * playlists come from, which can't be had here. A small HTTP server (the JDK's own
 * com.sun.net.httpserver) on loopback only, serving from one folder:
 *
 *   /<file>    the folder's files (audio, cover image), with Range (206 + Content-Range)
 *   /live      the folder's WAV audio as an endless live stream, paced in real time, no Content-Length
 *   /7.html    the classic stream status line:
 *              CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *   /feed.xml  a podcast RSS 2.0 feed, one item per audio file, for playlist expansion
 *
 * Every answer is computed from the folder's files (read on each request) and the requests it has had:
 * listeners are the audio answers being sent, unique listeners the distinct client addresses, the
 * bitrate comes from the WAV header, the song title from the file last served (else the first one).
 *
 * Run: java stubs/src/test/java/com/pridetia/quranaudiolengkap30juz/stubs/StreamHost.java [port] [folder]
 * (defaults: port 8089, folder stubs/streamhost). Tests: StreamHost.start(0, folder), getPort(), stop().
 */
package com.pridetia.quranaudiolengkap30juz.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamHost {

    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_FOLDER = "stubs/streamhost";
    /** The MAXLISTENERS setting of the status line. */
    public static final int MAX_LISTENERS = Integer.getInteger("streamhost.maxListeners", 32);

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;

    // Listener state, guarded by this.
    private int currentListeners;
    private int peakListeners;
    private final Set<String> clients = new HashSet<>();
    private String lastServed;

    private StreamHost(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
        this.executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static StreamHost start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StreamHost host = new StreamHost(server, folder);
        server.start();
        return host;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : DEFAULT_FOLDER);
        StreamHost host = start(port, folder);
        System.out.println("Stream host stand-in on http://localhost:" + host.getPort() + "/ serving "
                + folder.getAbsolutePath() + " (/feed.xml, /7.html, /live)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                sendText(exchange, 405, "text/plain", "Method not allowed");
                return;
            }
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.equals("7.html")) {
                sendText(exchange, 200, "text/html", "<html><body>" + statusLine() + "</body></html>");
            } else if (name.equals("feed.xml")) {
                sendText(exchange, 200, "application/rss+xml; charset=utf-8", feed(baseUrl(exchange)));
            } else if (name.equals("live")) {
                sendLive(exchange);
            } else {
                File file = findFile(name);
                if (file == null) {
                    sendText(exchange, 404, "text/plain", "Not found: /" + name);
                } else {
                    sendFile(exchange, file);
                }
            }
        } finally {
            exchange.close();
        }
    }

    // ---- files ----

    /** The folder's files this host serves, by name. */
    private List<File> files() {
        File[] list = folder.listFiles(f -> f.isFile() && contentType(f.getName()) != null);
        if (list == null) {
            return new ArrayList<>();
        }
        Arrays.sort(list);
        return new ArrayList<>(Arrays.asList(list));
    }

    private List<File> audioFiles() {
        List<File> audio = new ArrayList<>();
        for (File f : files()) {
            if (contentType(f.getName()).startsWith("audio/")) {
                audio.add(f);
            }
        }
        return audio;
    }

    private File findFile(String name) {
        for (File f : files()) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "m4a": return "audio/mp4";
            case "aac": return "audio/aac";
            case "flac": return "audio/flac";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            default: return null;
        }
    }

    /** "stream1.wav" -> "Stream 1". */
    static String title(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name).replaceAll("[_-]+", " ")
                .replaceAll("(?<=\\p{L})(?=\\d)", " ").trim();
        return base.isEmpty() ? name : Character.toUpperCase(base.charAt(0)) + base.substring(1);
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        String type = contentType(file.getName());
        boolean audio = type.startsWith("audio/");
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    start = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                }
                if (start >= length || start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    sendText(exchange, 416, "text/plain", "Range not satisfiable");
                    return;
                }
                code = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
        }
        long count = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        if (audio) {
            listenerStarted(exchange, file);
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            exchange.sendResponseHeaders(code, count);
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
            }
        } finally {
            if (audio) {
                listenerEnded();
            }
        }
    }

    // ---- live stream ----

    /** The folder's WAV files that share the first one's format, played one after another, forever. */
    private void sendLive(HttpExchange exchange) throws IOException {
        List<Wav> tracks = new ArrayList<>();
        for (File f : audioFiles()) {
            Wav wav = Wav.read(f);
            if (wav != null && (tracks.isEmpty() || wav.sameFormat(tracks.get(0)))) {
                tracks.add(wav);
            }
        }
        if (tracks.isEmpty()) {
            sendText(exchange, 404, "text/plain", "No WAV audio to stream");
            return;
        }
        Wav first = tracks.get(0);
        // No icy-metaint header is sent and an Icy-MetaData request header is ignored, so the
        // stream carries no in-band titles, unlike stream hosts that interleave them when a client
        // asks.
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-br", Integer.toString(first.kbps()));
        exchange.getResponseHeaders().set("icy-name", folder.getName());
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        listenerStarted(exchange, first.file);
        try {
            exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
            OutputStream out = exchange.getResponseBody();
            out.write(first.openHeader());
            byte[] buffer = new byte[Math.max(first.byteRate / 10, first.blockAlign)]; // ~100 ms a chunk
            long started = System.nanoTime();
            long sent = 0;
            // Each request starts its own playback from the first track, so two listeners hear
            // different points, unlike a live stream where every listener joins the same broadcast
            // position.
            for (int i = 0; ; i = (i + 1) % tracks.size()) {
                Wav track = tracks.get(i);
                synchronized (this) {
                    lastServed = track.file.getName();
                }
                try (RandomAccessFile in = new RandomAccessFile(track.file, "r")) {
                    in.seek(track.dataOffset);
                    long left = track.dataSize;
                    while (left > 0) {
                        int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (n < 0) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        out.flush();
                        left -= n;
                        sent += n;
                        long due = started + sent * 1_000_000_000L / first.byteRate;
                        long wait = (due - System.nanoTime()) / 1_000_000L;
                        if (wait > 0) {
                            Thread.sleep(wait);
                        }
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away (or the host stops): the stream ends.
        } finally {
            listenerEnded();
        }
    }

    // ---- status line ----

    private synchronized void listenerStarted(HttpExchange exchange, File file) {
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        lastServed = file.getName();
    }

    private synchronized void listenerEnded() {
        currentListeners--;
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    synchronized String statusLine() {
        List<File> audio = audioFiles();
        File song = null;
        for (File f : audio) {
            if (f.getName().equals(lastServed)) {
                song = f;
            }
        }
        if (song == null && !audio.isEmpty()) {
            song = audio.get(0);
        }
        Wav wav = song == null ? null : Wav.read(song);
        // MAXLISTENERS is only reported; no request is refused once currentListeners goes past it,
        // unlike a stream host that enforces its listener limit.
        return currentListeners + "," + (audio.isEmpty() ? 0 : 1) + "," + peakListeners + "," + MAX_LISTENERS
                + "," + clients.size() + "," + (wav == null ? 0 : wav.kbps()) + "," + (song == null ? "" : title(song));
    }

    // ---- feed ----

    private String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + getPort()) + "/";
    }

    String feed(String base) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
                .append("<channel>\n");
        List<File> audio = audioFiles();
        String channel = title(folder);
        element(xml, "title", channel);
        element(xml, "link", base);
        element(xml, "description", audio.size() + " audio files of the folder " + folder.getName());
        // Every feed names this one fixed author whatever the folder holds, where a published feed
        // names its own; PlaylistManagerTest expects it as the artist of each expanded track.
        element(xml, "itunes:author", "Stream host stand-in");
        File cover = null;
        for (File f : files()) {
            if (cover == null && contentType(f.getName()).startsWith("image/")) {
                cover = f;
            }
        }
        if (cover != null) {
            String url = base + path(cover);
            xml.append("<image>");
            element(xml, "url", url);
            element(xml, "title", channel);
            element(xml, "link", base);
            xml.append("</image>\n<itunes:image href=\"").append(escape(url)).append("\"/>\n");
        }
        DateTimeFormatter rfc822 = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
        for (File f : audio) {
            String url = base + path(f);
            Wav wav = Wav.read(f);
            xml.append("<item>\n");
            element(xml, "title", title(f));
            element(xml, "description", wav == null ? f.getName() + ", " + f.length() + " bytes"
                    : String.format(Locale.ROOT, "%s, %.1f s, %d Hz, %d channel(s), %d-bit",
                            f.getName(), wav.seconds(), wav.sampleRate, wav.channels, wav.bitsPerSample));
            xml.append("<enclosure url=\"").append(escape(url)).append("\" type=\"")
                    .append(contentType(f.getName())).append("\" length=\"").append(f.length()).append("\"/>\n");
            element(xml, "guid", url);
            element(xml, "pubDate", rfc822.format(Instant.ofEpochMilli(f.lastModified())));
            if (wav != null) {
                element(xml, "itunes:duration", Long.toString(Math.round(wav.seconds())));
            }
            xml.append("</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        return xml.toString();
    }

    private static String path(File file) {
        try {
            return new URI(null, null, file.getName(), null).getRawPath();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void element(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    // ---- WAV header ----

    /** The fmt and data chunks of a RIFF/WAVE file. */
    static final class Wav {
        final File file;
        byte[] fmt;
        int channels;
        int sampleRate;
        int byteRate;
        int blockAlign;
        int bitsPerSample;
        long dataOffset;
        long dataSize;

        private Wav(File file) {
            this.file = file;
        }

        /** The header, or null when the file is no WAV. */
        static Wav read(File file) {
            try (InputStream in = new java.io.FileInputStream(file)) {
                byte[] riff = in.readNBytes(12);
                if (riff.length < 12 || !new String(riff, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                        || !new String(riff, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
                    return null;
                }
                Wav wav = new Wav(file);
                long offset = 12;
                while (true) {
                    byte[] head = in.readNBytes(8);
                    if (head.length < 8) {
                        return null;
                    }
                    String id = new String(head, 0, 4, StandardCharsets.US_ASCII);
                    long size = le(head, 4, 4);
                    offset += 8;
                    if (id.equals("fmt ")) {
                        wav.fmt = in.readNBytes((int) size);
                        wav.channels = (int) le(wav.fmt, 2, 2);
                        wav.sampleRate = (int) le(wav.fmt, 4, 4);
                        wav.byteRate = (int) le(wav.fmt, 8, 4);
                        wav.blockAlign = (int) le(wav.fmt, 12, 2);
                        wav.bitsPerSample = (int) le(wav.fmt, 14, 2);
                    } else if (id.equals("data")) {
                        wav.dataOffset = offset;
                        wav.dataSize = Math.min(size, file.length() - offset);
                        return wav.fmt == null || wav.byteRate <= 0 ? null : wav;
                    } else {
                        in.skipNBytes(size);
                    }
                    offset += size + (size & 1);
                    if ((size & 1) == 1) {
                        in.skipNBytes(1);
                    }
                }
            } catch (IOException e) {
                return null;
            }
        }

        private static long le(byte[] b, int at, int n) {
            long v = 0;
            for (int i = n - 1; i >= 0; i--) {
                v = (v << 8) | (b[at + i] & 0xff);
            }
            return v;
        }

        int kbps() {
            return (int) (byteRate * 8L / 1000);
        }

        double seconds() {
            return (double) dataSize / byteRate;
        }

        boolean sameFormat(Wav other) {
            return Arrays.equals(fmt, other.fmt);
        }

        /** A RIFF header with this file's format and open-ended sizes, for the live stream. */
        byte[] openHeader() {
            byte[] h = new byte[20 + fmt.length + 8];
            put(h, 0, "RIFF");
            putLe(h, 4, 0xFFFFFFFFL);
            put(h, 8, "WAVE");
            put(h, 12, "fmt ");
            putLe(h, 16, fmt.length);
            System.arraycopy(fmt, 0, h, 20, fmt.length);
            put(h, 20 + fmt.length, "data");
            putLe(h, 24 + fmt.length, 0xFFFFFFFFL);
            return h;
        }

        private static void put(byte[] b, int at, String s) {
            System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, at, 4);
        }

        private static void putLe(byte[] b, int at, long v) {
            for (int i = 0; i < 4; i++) {
                b[at + i] = (byte) (v >> (8 * i));
            }
        }
    }
}
