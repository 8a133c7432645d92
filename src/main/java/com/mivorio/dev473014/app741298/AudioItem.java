/*
 * Describes one playable track and how it is played: source says whether it is read from assets,
 * downloaded, streamed live or taken from a feed, and it is derived from the uri when not given.
 * matches compares items by uri alone, and same compares uri, source and title. The Parcel form
 * writes the eight fields in a fixed order that the Parcel constructor reads back.
 */
package com.mivorio.dev473014.app741298;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its uri (an asset path under the playlist folder, or a URL), the texts
 * shown for it and the kind of source it comes from. Parcelable, so it travels in Bundles and
 * Intent extras.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, read from the track type strings of the resource arrays.
     */
    public enum Source {
        ASSET, REMOTE, LIVE, FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Reads a track type ("asset", "remote", "live" or "feed", any case). An unknown or
         * missing type gives REMOTE when the file looks like a URL, ASSET otherwise.
         */
        static Source fromType(String type, String file) {
            // The type is trimmed and compared without case, so " Live " gives LIVE. An unknown
            // "stream" gives REMOTE for a file containing "://" and ASSET for "a.mp3".
            if (type != null) {
                for (Source source : values()) {
                    if (source.name().equalsIgnoreCase(type.trim())) {
                        return source;
                    }
                }
            }
            return looksLikeUrl(file) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String imageUrl;
    /** Never null. */
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null source is derived from the uri, so source is never left null.
        this.source = source != null ? source : Source.fromType(null, uri);
    }

    /**
     * The shared placeholder for "no item". It matches no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * A remote file that is not a live stream, so it can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        // LIVE and FEED items have URLs too but are not downloadable; only REMOTE is.
        return source == Source.REMOTE && !TextUtils.isEmpty(uri);
    }

    /**
     * An item that is not an asset and has a uri (a URL).
     */
    public boolean isRemote() {
        // Unlike isDownloadable, LIVE and FEED items count here.
        return source != Source.ASSET && !TextUtils.isEmpty(uri);
    }

    /**
     * True when both items have the same non-empty uri. Always false against empty().
     */
    public boolean matches(AudioItem other) {
        // The EMPTY checks come before the uri test. An item with a null or empty uri matches
        // nothing, not even itself.
        return other != null && other != EMPTY && this != EMPTY
                && !TextUtils.isEmpty(uri) && uri.equals(other.uri);
    }

    /**
     * Null-safe: true for two nulls, or for two items with the same uri, source and title.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // description, album, artist, year and imageUrl are not compared, so two items that differ
        // only in these are the same.
        return TextUtils.equals(a.uri, b.uri) && a.source == b.source && TextUtils.equals(a.title, b.title);
    }

    static boolean looksLikeUrl(String file) {
        if (file == null) {
            return false;
        }
        // Any string containing "://" counts, whatever the scheme; null and plain names do not.
        return file.contains("://");
    }

    /**
     * Reads the fields in writeToParcel's order. A null source name (written for a null source)
     * falls back to fromType, while an unknown name makes valueOf throw.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        imageUrl = in.readString();
        String sourceName = in.readString();
        source = sourceName != null ? Source.valueOf(sourceName) : Source.fromType(null, uri);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(imageUrl);
        dest.writeString(source != null ? source.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
