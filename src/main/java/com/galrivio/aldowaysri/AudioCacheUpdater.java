package com.galrivio.aldowaysri;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is no longer current: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, registered or on disk, and saves
 * that file. It answers SAVED or ERROR with the request's extras. It is started as a foreground
 * service, so it goes foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.galrivio.aldowaysri.extra.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                try (FileInputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in, AudioCacheService.defaultCacheSize(), null);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setTempPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setFileFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, new Intent("com.galrivio.aldowaysri.AudioCacheUpdater.broadcast." + result)
                .putExtras(intent));
    }
}
