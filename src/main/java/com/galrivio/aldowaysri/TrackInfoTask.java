package com.galrivio.aldowaysri;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Finds what there is to know of a track off the main thread; a screen keeps the task running so
 * that it can cancel it.
 */
public abstract class TrackInfoTask<Source, Result> extends AsyncTask<Source, Void, Result> {

    /** Hears the tags of a file: its path and its tags, or null when they can't be read. */
    public interface Listener {
        void onTrackInfoReady(String path, AudioInfo info);
    }

    /** Reads a file's tags through a retriever whose data source the subclass sets. */
    abstract static class FileTask<Source> extends TrackInfoTask<Source, AudioInfo> {

        private final Listener listener;
        private String path;

        FileTask(Listener listener) {
            this.listener = listener;
        }

        abstract String setDataSource(MediaMetadataRetriever retriever, Source source) throws Exception;

        @SafeVarargs
        @Override
        protected final AudioInfo doInBackground(Source... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                path = setDataSource(retriever, sources[0]);
                return AudioInfo.from(retriever);
            } catch (Exception e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    // Already released.
                }
            }
        }

        @Override
        protected void onPostExecute(AudioInfo info) {
            listener.onTrackInfoReady(path, info);
        }
    }
}
