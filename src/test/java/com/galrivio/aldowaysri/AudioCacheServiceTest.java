/*
 * Integration tests for AudioCacheService, downloading from a LocalServer that serves a 200 KiB
 * WAV body while all cache and downloader broadcasts are recorded. setUp starts the service
 * through a SystemHost, points it at audio_cache.dat, lets that load finish and clears its
 * broadcasts. Most downloads run by delivering the FileDownloader intent the service started and
 * then settling the host. The tests cover a good download with progress, file contents and a
 * follow-up play; cancel, server error, wrong content type and delete; and save, merge, reload
 * into a new service and a change of current file during a download.
 */
package com.galrivio.aldowaysri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action and extra prefixes; received matches actions by suffix against these.
     */
    private static final String CACHE = "com.galrivio.aldowaysri.AudioCache.broadcast.";
    private static final String EXTRA = "com.galrivio.aldowaysri.extra.";
    private static final String URI = LocalServer.BASE + "/audio/remote.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    /**
     * setUp fills it with the low byte of each index, so the 0..255 pattern repeats and a
     * truncated or reordered copy fails the byte comparison.
     */
    private final byte[] audio = new byte[200 * 1024];
    private SystemHost host;
    private AudioCacheService cache;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        server = new LocalServer().serve("/audio/remote.wav", 200, "audio/wav", audio);
        broadcasts = TestSupport.record(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
                CACHE + "ERROR", CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED",
                "com.galrivio.aldowaysri.FileDownloader.broadcast.PROGRESS");
        host = new SystemHost();
        cache = host.service(AudioCacheService.class);
        // Loading happens here and the recorded broadcasts are cleared, so each test sees only the
        // broadcasts it caused.
        cache.setCurrentFile("audio_cache.dat");
        host.settle();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    /**
     * For each recorded action ending in name, returns its STATUS extra if present, else FROM_URI.
     * STATUS_CHANGE yields state names, DOWNLOADED the uri. The suffix "PROGRESS" also matches the
     * FileDownloader action.
     */
    private List<String> received(String name) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(name)) {
                values.add(intent.hasExtra(EXTRA + "STATUS") ? intent.getStringExtra(EXTRA + "STATUS")
                        : intent.getStringExtra(EXTRA + "FROM_URI"));
            }
        }
        return values;
    }

    private void download() {
        // startDownload must accept the request; settling then runs the download to its end.
        assertTrue(cache.startDownload(URI, false, false, null));
        host.settle();
    }

    @Test
    public void aRemoteTrackIsDownloadedIntoTheCacheAndPlayedWhenAsked() throws Exception {
        Intent play = new Intent("com.galrivio.aldowaysri.audio.action.PLAY", null, app, AudioService.class);
        assertTrue(cache.startDownload(URI, false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(URI));
        Intent downloader = shadowOf(app).getNextStartedService();
        assertEquals("audio/*", downloader.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        host.deliver(downloader);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", received("STATUS_CHANGE").toString());
        // A 200 KiB body must produce at least three progress broadcasts.
        assertTrue(received("PROGRESS").size() >= 3);
        assertEquals("[" + URI + "]", received("DOWNLOADED").toString());
        assertTrue(cache.isDownloaded(URI));
        assertArrayEquals(audio, Files.readAllBytes(new File(cache.getFilePath(URI)).toPath()));
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());

        // Asking again for a cached uri gives ALREADY_IN_CACHE instead of a new download and ends
        // the foreground state.
        assertTrue(cache.startDownload(URI, false, false, null));
        host.settle();
        assertEquals("[" + URI + "]", received("ALREADY_IN_CACHE").toString());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadsCanBeCancelledFailAndAreDeleted() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The server holds its answer until the latch opens, so the cancel lands while the request
        // is in flight.
        server.hold("/audio/remote.wav", release);
        assertTrue(cache.startDownload(URI, false, false, null));
        Intent request = shadowOf(app).getNextStartedService();
        host.service(FileDownloader.class);
        // Delivery blocks on the held response, so it runs on its own thread while the test waits
        // for the request to arrive.
        Thread downloading = new Thread(() -> host.deliver(request));
        downloading.start();
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // The item is set to DOWNLOADING by hand so the cancel acts on an item in that state.
        cache.setStatus(URI, CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(URI);
        host.settle();
        // Only after cancelling is the response released; the item must still end CANCELLED and
        // not downloaded.
        release.countDown();
        downloading.join(10000);
        host.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(URI));
        assertFalse(cache.isDownloaded(URI));

        server.serve("/audio/remote.wav", 500, "text/plain", new byte[1]);
        download();
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(URI));
        server.serve("/audio/remote.wav", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        download();
        // The FILE extra of each ERROR broadcast carries the message, one for the 500 answer and
        // one for the HTML type.
        List<String> errors = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(CACHE + "ERROR")) {
                errors.add(intent.getStringExtra(EXTRA + "FILE"));
            }
        }
        assertEquals("[The server answered 500, The server sent text/html, not audio]", errors.toString());

        server.serve("/audio/remote.wav", 200, "audio/wav", audio);
        download();
        File file = new File(cache.getFilePath(URI));
        assertTrue(file.exists());
        assertTrue(cache.deleteCache(URI));
        // Deletion finishes asynchronously, so this polls up to 100 times at 20 ms, about two
        // seconds, idling the main looper each time until DELETED arrives.
        for (int i = 0; i < 100 && received("DELETED").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[" + URI + "]", received("DELETED").toString());
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(URI));
    }

    @Test
    public void theCacheIsSavedMergedAndReadBackByANewService() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setProgress("http://127.0.0.1:18089/old.mp3", 1234);
        // An older cache is written under a second name so loadAndMerge can fold it in; the source
        // file must be gone afterwards.
        try (FileOutputStream out = app.openFileOutput("Audio152728_cache.dat", Context.MODE_PRIVATE)) {
            old.write(out);
        }
        cache.loadAndMerge("Audio152728_cache.dat");
        host.settle();
        assertEquals(1234, cache.getProgress("http://127.0.0.1:18089/old.mp3"));
        assertFalse(app.getFileStreamPath("Audio152728_cache.dat").exists());

        download();
        AudioCacheService.requestSave(app, cache);
        host.settle();
        assertEquals(1, received("SAVED").size());

        // After the service is destroyed, registerCacheMap is called with null for the file. The
        // new service's answers then show the download and the merged progress came back from the
        // saved file.
        host.destroy(AudioCacheService.class);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService fresh = host.service(AudioCacheService.class);
        fresh.setCurrentFile("audio_cache.dat");
        host.settle();
        assertTrue(fresh.isDownloaded(URI));
        assertEquals(1234, fresh.getProgress("http://127.0.0.1:18089/old.mp3"));

        String other = LocalServer.BASE + "/audio/other.wav";
        server.serve("/audio/other.wav", 200, "audio/wav", audio);
        assertTrue(fresh.startDownload(other, false, false, null));
        Intent request = shadowOf(app).getNextStartedService();
        // The current file changes after the download is queued but before it is delivered. The
        // result must go to audio_cache.dat on disk, as the read below shows, and not to the new
        // current map.
        fresh.setCurrentFile("Podcast23096_cache.dat");
        host.settle();
        host.deliver(request);
        host.settle();
        assertFalse(fresh.isDownloaded(other));
        try (FileInputStream in = app.openFileInput("audio_cache.dat")) {
            assertTrue(AudioCacheMap.read(in, 10, null).isDownloaded(other));
        }

        // A download that fails after the current file changed still ends the foreground.
        assertTrue(fresh.startDownload(LocalServer.BASE + "/audio/missing.wav", false, false, null));
        request = shadowOf(app).getNextStartedService();
        // Switching back before delivery puts the failing download's owner file out of step with
        // the current file once more.
        fresh.setCurrentFile("audio_cache.dat");
        host.settle();
        host.deliver(request);
        host.settle();
        assertTrue(shadowOf(fresh).isForegroundStopped());
    }
}
