package com.galrivio.aldowaysri;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: artist, album and year, each empty when the file has none.
 */
public class AudioInfo {

    public String artist = "";
    public String album = "";
    public String year = "";

    static AudioInfo from(MediaMetadataRetriever retriever) {
        AudioInfo info = new AudioInfo();
        info.artist = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        info.album = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        info.year = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return info;
    }

    private static String valueOf(String tag) {
        return tag != null ? tag : "";
    }
}
