package com.mivorio.dev603083.app934728;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    enum Source {
        ASSET, REMOTE, STREAM;

        boolean isLive() {
            return this == STREAM;
        }

        /**
         * The source for a track type of the resource arrays: "asset" and "stream" name their
         * source, any other type ("file", "m3u", "pls") is a remote file.
         */
        static Source of(String trackType) {
            if ("asset".equals(trackType)) {
                return ASSET;
            }
            if ("stream".equals(trackType)) {
                return STREAM;
            }
            return REMOTE;
        }
    }

    /**
     * Shared by every caller of empty(); changing its fields changes them for all.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    String title;
    String description;
    String uri;
    String artist = "";
    String album = "";
    String year = "";
    Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * One shared item with empty texts, standing for "no item".
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * False when a is null, even if b is null too.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    /**
     * Tracks match by URI alone, with title and source ignored; two null URIs match.
     */
    boolean isSameTrack(AudioItem other) {
        return other != null && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /**
     * Only tracks outside the app have a URI worth sharing.
     */
    boolean isShareable() {
        return source != Source.ASSET;
    }

    /**
     * Only remote files are downloaded; streams and assets never enter the cache.
     */
    boolean isCacheable() {
        return source == Source.REMOTE;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // source must not be null here. CREATOR reads the strings back in exactly this order.
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            // The source is passed as null and set below, once the strings written before it have
            // been read in order.
            AudioItem item = new AudioItem(uri, title, description, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not a Source.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
