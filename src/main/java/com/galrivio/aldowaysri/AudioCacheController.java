package com.galrivio.aldowaysri;

/**
 * What a list of tracks asks of the download cache.
 */
public interface AudioCacheController {

    /** Hears of each change of a track's cache status. */
    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    CacheItem.CacheState getStatus(String key);

    int getProgress(String key);
}
