package com.galrivio.aldowaysri;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on a server.
 */
public class UrlTrackInfoTask extends TrackInfoTask.FileTask<String> {

    public UrlTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    String setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
        return url;
    }
}
