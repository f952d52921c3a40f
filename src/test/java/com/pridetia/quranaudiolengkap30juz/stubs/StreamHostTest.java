package com.pridetia.quranaudiolengkap30juz.stubs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The stream host stand-in answers from the files of its folder (stubs/streamhost). */
public class StreamHostTest {
    private static final File FOLDER = new File("stubs/streamhost");
    private StreamHost host;

    @Before
    public void setUp() throws IOException {
        host = StreamHost.start(0, FOLDER);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://localhost:" + host.getPort() + "/" + path).openConnection();
    }

    private static byte[] body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private String statusLine() throws IOException {
        String page = new String(body(open("7.html")), StandardCharsets.UTF_8);
        return page.replace("<html><body>", "").replace("</body></html>", "");
    }

    @Test
    public void servesAudioFileWholeAndByRange() throws IOException {
        byte[] file = Files.readAllBytes(new File(FOLDER, "stream2.wav").toPath());

        HttpURLConnection whole = open("stream2.wav");
        assertEquals(200, whole.getResponseCode());
        assertEquals("audio/wav", whole.getContentType());
        assertArrayEquals(file, body(whole));

        HttpURLConnection part = open("stream2.wav");
        part.setRequestProperty("Range", "bytes=1000-");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 1000-" + (file.length - 1) + "/" + file.length, part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(file, 1000, file.length), body(part));
    }

    @Test
    public void statusLineCountsListenersAndNamesTheSong() throws IOException {
        byte[] header = Arrays.copyOf(Files.readAllBytes(new File(FOLDER, "stream1.wav").toPath()), 44);
        int kbps = ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 8 / 1000;
        String rest = "," + StreamHost.MAX_LISTENERS + ",";

        assertEquals("0,1,0" + rest + "0," + kbps + ",Stream 1", statusLine());

        HttpURLConnection live = open("live");
        try (InputStream in = live.getInputStream()) {
            in.readNBytes(44);
            assertEquals("1,1,1" + rest + "1," + kbps + ",Stream 1", statusLine());
        }
        body(open("stream3.wav"));
        String[] fields = statusLine().split(",");
        assertEquals("Stream 3", fields[6]);
        assertEquals("2", fields[2]);
        assertEquals("1", fields[4]);
    }

    @Test
    public void feedListsEveryAudioFileAsEnclosure() throws Exception {
        Document feed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(open("feed.xml").getInputStream());
        File[] audio = FOLDER.listFiles((dir, name) -> name.endsWith(".wav"));
        Arrays.sort(audio);
        NodeList items = feed.getElementsByTagName("item");
        assertEquals(audio.length, items.getLength());
        for (int i = 0; i < audio.length; i++) {
            Element item = (Element) items.item(i);
            Element enclosure = (Element) item.getElementsByTagName("enclosure").item(0);
            assertEquals("http://localhost:" + host.getPort() + "/" + audio[i].getName(), enclosure.getAttribute("url"));
            assertEquals(Long.toString(audio[i].length()), enclosure.getAttribute("length"));
            assertEquals("audio/wav", enclosure.getAttribute("type"));
            assertEquals("Stream " + (i + 1), item.getElementsByTagName("title").item(0).getTextContent());
        }
    }
}
