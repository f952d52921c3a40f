package com.pridetia.quranaudiolengkap30juz;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is either an asset name relative to the playlist's folder
 * ("01.mp3" in folder "audio" opens the asset "audio/01.mp3") or an http(s) URL.
 */
public class AudioItem implements Parcelable {
    /**
     * What a track is, as written in a screen's {@code AudioNNNNN_track_types} array (the constant
     * name, case ignored; an empty or unknown entry counts as FILE).
     */
    public enum TrackType {
        /** A recorded file: an asset, or a URL that can be streamed or downloaded to the cache. */
        FILE,
        /** A live stream URL; it has no length, and is never downloaded or used as a ringtone. */
        LIVE_STREAM,
        /** The URL of an RSS feed; expanding the playlist replaces it by the feed's enclosures. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType parse(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : TrackType.FILE;
    }

    /**
     * The item that stands for "no track": it has an empty uri and is the same as no playlist item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    public boolean isRemote() {
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only remote tracks can be downloaded to the cache (callers also rule out live streams).
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * The same track: the same object, or equal uri, title, description and type. Either may be null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.equals(b));
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return uri.equals(other.uri) && title.equals(other.title) && description.equals(other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri.hashCode() * 31 + title.hashCode();
    }

    @Override
    public String toString() {
        return title + " <" + uri + ">";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
