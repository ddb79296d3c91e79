package com.galrivio.aldowaysri;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Intents and saved state carry it as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The words of the *_track_types resource arrays.
     */
    public enum TrackType {
        ASSET("asset"), REMOTE("remote"), LIVE_STREAM("live"), PODCAST("podcast");

        public final String word;

        TrackType(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** An unknown or missing word is a remote file. */
        public static TrackType fromWord(String word) {
            for (TrackType type : values()) {
                if (type.word.equalsIgnoreCase(word)) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", TrackType.REMOTE);

    public String uri;
    public String title;
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String pubDate = "";
    /** In seconds; 0 when unknown. */
    public int duration;
    public TrackType trackType;

    public AudioItem(String uri, String title, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.trackType = trackType;
    }

    /** The shared "no item" marker, compared by identity. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** An asset or a file on this device. */
    public boolean isLocal() {
        return !isUnavailable() && !isRemote();
    }

    /** Playable without the network. */
    public boolean isCached() {
        return isLocal();
    }

    public boolean isUnavailable() {
        return uri == null || uri.length() == 0;
    }

    /** A remote file that can be saved; a live stream never ends, so it can't. */
    public boolean isDownloadable() {
        return isRemote() && !trackType.isLiveStream();
    }

    /** The same track: the same uri and title. */
    public boolean isSameItem(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || first != null && first.isSameItem(second);
    }

    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), null);
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
