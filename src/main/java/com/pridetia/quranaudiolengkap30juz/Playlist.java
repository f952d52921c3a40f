package com.pridetia.quranaudiolengkap30juz;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with its current track and the repeat and shuffle modes that decide
 * which track comes next.
 *
 * <p>A screen's playlist is written as four string arrays of one length, one entry per track:
 * {@code AudioNNNNN_track_files}, {@code _track_titles}, {@code _track_descriptions} and
 * {@code _track_types}. Each {@code _track_types} entry is the name of an
 * {@link AudioItem.TrackType}, and says what the {@code _track_files} entry at the same index is:
 * <ul>
 * <li>{@code FILE}: an asset name relative to the playlist's folder, "audio" by default
 * ("Audio71201_01.ogg" is the asset "audio/Audio71201_01.ogg"; assets are opened with
 * AssetManager.openFd, so they must be stored uncompressed), or the http(s) URL of an audio file
 * (streamed, and downloadable to the cache);</li>
 * <li>{@code LIVE_STREAM}: the URL of a live stream (e.g. "http://localhost:8089/live");</li>
 * <li>{@code PODCAST}: the URL of an RSS 2.0 feed (e.g. "http://localhost:8089/feed.xml"). A
 * playlist with such an entry is expandable: its manager's EXPAND replaces the entry by one FILE
 * track per feed {@code <item>} (title, description, enclosure URL), and saves the result to the
 * screen's JSON file.</li>
 * </ul>
 */
public class Playlist {
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** AUTOMATIC: built from a screen's resource arrays (and their feeds). */
    public enum PlaylistSource {
        AUTOMATIC, MANUAL
    }

    /** MANUAL: the user asked for the next track. TRACK_COMPLETED: the current one ended. */
    public enum AdvanceReason {
        MANUAL, TRACK_COMPLETED
    }

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    /** The asset folder that asset uris are relative to. */
    public String folder;
    /** The screen class the playlist belongs to. */
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state as a screen last saw it while the service played this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order in SHUFFLE mode: order[n] is the index of the n-th track to play. */
    private int[] order;
    private static final Random random = new Random();

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<AudioItem>(items);
        this.order = new int[this.items.size()];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = i;
        }
    }

    /**
     * True when one of the tracks is a podcast feed, so the playlist has to be expanded.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before the playlist comparisons. They read only the playlists' own fields, so there
     * is nothing to prepare.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index (the key of its cache entry), or null. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Selects a track; -1 selects none, other invalid indexes are ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order. The current track leads it, so the others follow it.
     */
    public void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        for (int n = 0; n < order.length; n++) {
            if (order[n] == currentIndex) {
                order[n] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /**
     * Moves to the next track in play order (the shuffle order in SHUFFLE mode). A completed
     * track is played again under ONE_TRACK; after the last track a completed one stops the
     * playlist under OFF, while ALL_TRACKS and a manual advance go round to the first.
     *
     * @return false when there is no next track (the current index is left as it was)
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (repeatMode == RepeatMode.OFF && reason != AdvanceReason.MANUAL) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, going round from the first to the last.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? count - 1 : position);
        return true;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int n = 0; n < order.length; n++) {
                if (order[n] == index) {
                    return n;
                }
            }
        }
        return index;
    }

    /** The same playlist: the same id (it may be another copy of it). */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order, so shuffling one would part them. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || !items.equals(other.items)) {
            return false;
        }
        for (int n = 0; n < items.size(); n++) {
            if (indexAt(n) != other.indexAt(n)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist: from a screen's resource arrays (fromResources), or in a playlist
     * manager, from the arrays with each podcast feed fetched and expanded into its tracks
     * (expand). build() then makes the playlist. A manager may cancel it from another thread.
     */
    public static class PlaylistExpander {
        private enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public String id;
        public String title;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public String folder = "audio";
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
            this.ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** Adds the tracks of the four arrays as they are, with no feed fetched. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.TrackType.parse(entry(trackTypes, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, each podcast feed replaced by the tracks of its
         * items. It reads the network, so it runs on a worker thread. A feed that can't be read
         * makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(entry(trackTypes, i));
                    if (type == AudioItem.TrackType.PODCAST) {
                        addFeed(files[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
                finish(State.FINISHED);
            } catch (IOException | XmlPullParserException e) {
                Log.w("Playlist", "A feed could not be read", e);
                finish(State.FAILED);
            }
            return this;
        }

        /** The playlist, or null when cancelled or when a feed could not be read. */
        public Playlist build() {
            if (state == State.CANCELLED || state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, tracks);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Ends the run unless it was cancelled meanwhile. */
        private synchronized void finish(State end) {
            if (state == State.RUNNING) {
                state = end;
            }
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        /**
         * Reads an RSS 2.0 feed: each {@code <item>} with an {@code <enclosure url="..">} becomes
         * a track (title, description; the item's or channel's itunes:author as artist, the
         * channel title as album). The channel's description, author and image fill the
         * playlist's when they are not set.
         */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                List<AudioItem> feedTracks = new ArrayList<AudioItem>();
                List<String> itemAuthors = new ArrayList<String>();
                String channelTitle = null;
                String channelDescription = null;
                String channelAuthor = null;
                String channelImage = null;
                AudioItem item = null;
                String itemAuthor = null;
                boolean inImage = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (state != State.RUNNING) {
                        return;
                    }
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            item = new AudioItem("", "", "", AudioItem.TrackType.FILE);
                            itemAuthor = null;
                        } else if ("image".equals(name)) {
                            inImage = true;
                        } else if ("enclosure".equals(name) && item != null) {
                            item.uri = valueOf(parser.getAttributeValue(null, "url"));
                        } else if ("itunes:image".equals(name) && item == null && channelImage == null) {
                            channelImage = parser.getAttributeValue(null, "href");
                        } else if ("url".equals(name) && inImage) {
                            channelImage = parser.nextText().trim();
                        } else if ("title".equals(name) && !inImage) {
                            String text = parser.nextText().trim();
                            if (item != null) {
                                item.title = text;
                            } else {
                                channelTitle = text;
                            }
                        } else if ("description".equals(name)) {
                            String text = parser.nextText().trim();
                            if (item != null) {
                                item.description = text;
                            } else if (!inImage) {
                                channelDescription = text;
                            }
                        } else if ("itunes:author".equals(name)) {
                            String text = parser.nextText().trim();
                            if (item != null) {
                                itemAuthor = text;
                            } else {
                                channelAuthor = text;
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(name)) {
                            if (item.uri.length() > 0) {
                                feedTracks.add(item);
                                itemAuthors.add(itemAuthor);
                            }
                            item = null;
                        } else if ("image".equals(name)) {
                            inImage = false;
                        }
                    }
                }
                for (int i = 0; i < feedTracks.size(); i++) {
                    AudioItem track = feedTracks.get(i);
                    track.artist = itemAuthors.get(i) != null ? itemAuthors.get(i) : channelAuthor;
                    track.album = channelTitle;
                    tracks.add(track);
                }
                if (description == null) {
                    description = channelDescription;
                }
                if (author == null) {
                    author = channelAuthor;
                }
                if (artwork == null) {
                    artwork = channelImage;
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String valueOf(String s) {
            return s != null ? s.trim() : "";
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private storage. The file
     * keeps the time it was saved (timestamp), by which a manager tells a fresh file from a stale
     * one. A manager may cancel a load from another thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private volatile boolean saving;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isLoading() {
            return state == LoadState.RUNNING && !saving;
        }

        public boolean isSaving() {
            return state == LoadState.RUNNING && saving;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** The file was there but held no playlist. */
        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; one that holds no playlist
         * ends in hasFailed().
         */
        public void load(Context context, String filename) throws IOException {
            if (!begin(false)) {
                return;
            }
            try {
                String text = readAll(context.openFileInput(filename));
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                if (state == LoadState.RUNNING) {
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                }
                finish(LoadState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w("Playlist", "No playlist in " + filename, e);
                finish(LoadState.FAILED);
            } finally {
                finish(LoadState.FAILED);
            }
        }

        /** The loaded playlist, or null if none was loaded. */
        public Playlist getPlaylist(Context context) {
            return state == LoadState.FINISHED ? playlist : null;
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            if (!begin(true)) {
                return;
            }
            try {
                long now = System.currentTimeMillis();
                byte[] bytes = toJson(playlist, now).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                timestamp = now;
                finish(LoadState.FINISHED);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(LoadState.FAILED);
            }
        }

        private synchronized boolean begin(boolean save) {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            saving = save;
            state = LoadState.RUNNING;
            return true;
        }

        /** Ends the run unless it was cancelled or has ended already. */
        private synchronized void finish(LoadState end) {
            if (state == LoadState.RUNNING) {
                state = end;
            }
        }

        private static String readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("artwork", playlist.artwork);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("source", playlist.source.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", item.type.name());
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                array.put(entry);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"), entry.optString("description"), AudioItem.TrackType.valueOf(entry.getString("type")));
                item.artist = optString(entry, "artist");
                item.album = optString(entry, "album");
                item.year = optString(entry, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(optString(json, "id"), optString(json, "title"), items);
            playlist.description = optString(json, "description");
            playlist.author = optString(json, "author");
            playlist.category = optString(json, "category");
            playlist.artwork = optString(json, "artwork");
            playlist.folder = optString(json, "folder");
            playlist.ownerClassName = optString(json, "ownerClassName");
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** The string at key, or null when it is missing or JSON null. */
        private static String optString(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
