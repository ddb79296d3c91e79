/*
 * Tests AudioCacheMap under Robolectric. The first test checks that a merge adopts items the
 * target lacks and keeps whichever copy of an item changed later. The second checks that
 * least-recently-used eviction past the capacity deletes the item's file. The third works through
 * AudioCacheService: pointing it at a file starts a loader, only a status change makes requestSave
 * start a saver, and malformed data makes read throw.
 */
package com.galrivio.aldowaysri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aMergeTakesMissingItemsAndThoseChangedLater() throws Exception {
        AudioCacheMap current = new AudioCacheMap(10, null);
        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setProgress("a", 1);
        older.setProgress("b", 1);
        // The pause makes current's change to "a" later than older's, so the merge keeps 2 for "a"
        // and still copies "b", which current lacks.
        Thread.sleep(5);
        current.setProgress("a", 2);
        current.mergeFrom(older);
        assertEquals(2, current.getProgress("a"));
        assertEquals(1, current.getProgress("b"));

        // Pausing again makes older's status change on "b" later than the copy taken in the first
        // merge, so the second merge must bring DOWNLOADED across.
        Thread.sleep(5);
        older.setStatus("b", CacheItem.CacheState.DOWNLOADED);
        current.mergeFrom(older);
        assertEquals(CacheItem.CacheState.DOWNLOADED, current.getStatus("b"));
    }

    @Test
    public void pastItsCapacityTheLeastUsedItemAndItsFileGo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each callback as the uri and its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        // An empty real file at the temp path gives eviction something to delete, checked at the
        // end.
        File file = new File(map.createTempPath("http://x/a.mp3"));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setTempPath("http://x/a.mp3", file.getPath());
        map.setFileFlag("http://x/b.mp3", false);
        // Reading "a" marks it used, so "b" is the least recently used of the two when "c" pushes
        // the count to three.
        map.getCacheItem("http://x/a.mp3");
        map.setFileFlag("http://x/c.mp3", false);
        // "b" had no file, and the final list shows its removal recorded nothing.
        assertFalse(map.containsItem("http://x/b.mp3"));
        // Now "a", last used before "c" was added, is the least recently used, so it goes with its
        // file and the listener reports true.
        map.setFileFlag("http://x/d.mp3", false);
        assertEquals("[http://x/a.mp3 true]", deleted.toString());
        assertFalse(file.exists());
    }

    @Test
    public void onlyStatusChangesAreSavedAndACorruptFileIsAnError() throws Exception {
        SystemHost host = new SystemHost();
        try {
            AudioCacheService cache = host.service(AudioCacheService.class);
            try (FileOutputStream out = app.openFileOutput("audio_cache.dat", Context.MODE_PRIVATE)) {
                // Truncated JSON, written before the service is pointed at the file.
                out.write("{\"items\": [{\"uri\": 1".getBytes("UTF-8"));
            }
            cache.setCurrentFile("audio_cache.dat");
            // Peeking leaves the loader start queued, so the next check can tell whether anything
            // else was started.
            assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
            host.settle();
            assertNull(shadowOf(app).getNextStartedService());

            // A progress-only change followed by requestSave must start no saver.
            cache.setProgress("http://x/a.mp3", 5);
            AudioCacheService.requestSave(app, cache);
            assertNull(shadowOf(app).getNextStartedService());
            cache.setStatus("http://x/a.mp3", CacheItem.CacheState.STOPPED);
            AudioCacheService.requestSave(app, cache);
            Intent save = shadowOf(app).getNextStartedService();
            assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        } finally {
            host.close();
        }
        try {
            // "[]" is valid JSON but not a cache map, so read must throw IOException.
            AudioCacheMap.read(new ByteArrayInputStream("[]".getBytes()), 10, null);
            fail();
        } catch (IOException expected) {
        }
    }
}
