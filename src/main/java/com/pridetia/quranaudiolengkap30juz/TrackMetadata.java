package com.pridetia.quranaudiolengkap30juz;

/**
 * A live stream's status as its host's 7.html status line gives it. empty() stands for "no
 * status": screens compare with it by identity and then show only the track's own details.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** The stream status: 0 when the stream has no source (offline), otherwise online. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    /** The values in the order of the status line. */
    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title of what the stream plays now; "" when none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
