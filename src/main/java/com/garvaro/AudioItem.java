package com.garvaro;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it plays from, how it is streamed and what it is called.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is played: an asset of the app, a remote file, or a live stream.
     */
    public enum StreamType {
        ASSET, FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    String title;
    String artist;
    String album;
    String year;
    String url;
    String description;
    StreamType streamType;

    AudioItem(String url, String title, String description, StreamType streamType) {
        // Null strings become "" and a null stream type becomes FILE, so no field starts out null.
        this.url = url != null ? url : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.artist = "";
        this.album = "";
        this.year = "";
        this.streamType = streamType != null ? streamType : StreamType.FILE;
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.FILE);

    /**
     * One shared instance; callers must not change its fields.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /** @return true for an http or https URL */
    boolean isPlayable() {
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** @return true for a remote file that can be downloaded */
    boolean isCacheable() {
        // Live streams can be played but are never downloaded.
        return isPlayable() && !streamType.isLive();
    }

    boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    boolean isSameAs(AudioItem other) {
        // Artist, album, year and description are not compared.
        return other != null && url.equals(other.url) && title.equals(other.title)
                && streamType == other.streamType;
    }

    static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls are equal; a null and an item are not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match createFromParcel field for field.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The null type becomes FILE here and is then set from the parcel below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
