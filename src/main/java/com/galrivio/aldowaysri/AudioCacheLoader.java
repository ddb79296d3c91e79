/*
 * Runs on IntentService's worker thread. It parses the JSON cache file with the default capacity
 * and no delete listener, and registers the result with AudioCacheService. It then sends a local
 * broadcast whose action ends in the result word.
 */
package com.galrivio.aldowaysri;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers its map under that
 * name, then answers LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Only echoed back to the receiver; this service does nothing else with it.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.galrivio.aldowaysri.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            FileInputStream in = openFileInput(filename);
            try {
                // A file that AudioCacheMap.write did not produce fails with an IOException and
                // ends as ERROR; nothing is registered then.
                AudioCacheService.registerCacheMap(filename,
                        AudioCacheMap.read(in, AudioCacheService.defaultCacheSize(), null));
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The filename goes back even when loading failed, so the receiver can tell which request
        // this answers.
        AudioCacheSaver.broadcast(this, new Intent("com.galrivio.aldowaysri.AudioCacheLoader.broadcast." + result)
                .putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
