/*
 * Immutable description of one playlist track, with predicates that classify its uri by prefix as
 * remote, local file or asset name; AudioService uses them to choose how to open the track. Two
 * items count as the same track when uri, title and type match, and an item crosses components as
 * a Parcelable.
 */
package com.gartefen.Kiyosaki;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;

/**
 * One track of a playlist. The uri is an http(s) url, a file path or file:// uri, or a plain name
 * relative to the playlist's asset folder.
 */
public class AudioItem implements Parcelable {
    private final String uri;
    private final String title;
    private final String description;
    /** Seconds, 0 when unknown. */
    private final int duration;
    private final String date;
    private final String album;
    private final String artist;
    private final String year;
    private final AudioType type;

    /**
     * No field is checked; isLiveStream and parcelling need a non-null type.
     */
    public AudioItem(String uri, String title, String description, int duration, String date, String album,
            String artist, String year, AudioType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.duration = duration;
        this.date = date;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.type = type;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getDuration() {
        return duration;
    }

    public String getDate() {
        return date;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    public AudioType getType() {
        return type;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocal() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file://"));
    }

    /** A local item whose file is on the device now. */
    public boolean isLocalFile() {
        return isLocal() && new File(uri.startsWith("file://") ? uri.substring(7) : uri).isFile();
    }

    /** A plain relative name: the file sits under the playlist's asset folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
    }

    public boolean isBundled() {
        return isAsset();
    }

    public boolean isDownloadable() {
        // A live stream is never downloadable, even over http.
        return isRemote() && !isLiveStream();
    }

    public boolean isSameItem(AudioItem other) {
        // Description, duration and dates are ignored, and TextUtils.equals treats two null values
        // as equal.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a single null does not.
        return a == b || (a != null && a.isSameItem(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the constructor arguments read in createFromParcel; the type
        // goes by name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeInt(duration);
        out.writeString(date);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readInt(), in.readString(),
                    in.readString(), in.readString(), in.readString(), AudioType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
