/*
 * Lets FileTask open a MediaMetadataRetriever on a track packed in the app's assets.
 */
package com.galrivio.aldowaysri;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file in the app's assets.
 */
public class AssetTrackInfoTask extends TrackInfoTask.FileTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    String setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws Exception {
        try {
            // The offset and length confine the read to this asset's bytes within the shared
            // package file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            asset.close();
        }
        return "";
    }
}
