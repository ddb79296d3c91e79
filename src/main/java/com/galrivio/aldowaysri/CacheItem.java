package com.galrivio.aldowaysri;

import android.content.Context;

/**
 * What the download cache knows of one track: its status, whether its file is in the cache, the
 * file's name in the cache folder and the position reached in it.
 */
public class CacheItem {

    public enum CacheState {
        NONE(0), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error),
        READY(R.string.status_ready), PLAYING(R.string.status_playing), STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused), STOPPED(R.string.status_stopped);

        private final int textId;

        CacheState(int textId) {
            this.textId = textId;
        }

        /** The status line for this state; empty for NONE. */
        public String describe(Context context) {
            return textId != 0 ? context.getString(textId) : "";
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState status = CacheState.NONE;
    /** True when the downloaded file is in the cache folder. */
    public boolean cached;
    /** The file's name in the cache folder; empty before a download. */
    public String fileName = "";
    /** The position reached, in milliseconds. */
    public int progress;
    /** When the item last changed, in milliseconds since the epoch. */
    public long modified;

    /** The item of a track the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.cached = cached;
        item.fileName = fileName;
        item.progress = progress;
        item.modified = modified;
        return item;
    }
}
