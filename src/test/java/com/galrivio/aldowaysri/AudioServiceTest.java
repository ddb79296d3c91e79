/*
 * Tests AudioService under Robolectric by calling onStartCommand directly on a playlist built from
 * the Audio152728 resource arrays. A shadow MediaPlayer gives each track a length and prepares it.
 * STATE_CHANGED and ERROR broadcasts are recorded. send builds an action intent, adds a track
 * index when one is given, and idles the main looper so the resulting state broadcasts are
 * recorded before any check. The tests cover transport actions and the notification, what follows
 * a finished track under each repeat and shuffle mode, a track that cannot be read, a play for a
 * playlist not yet loaded, and playing a cached file instead of streaming.
 */
package com.galrivio.aldowaysri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track lasts a second and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist.PlaylistBuilder(app).addTracksFromResources(app, R.array.Audio152728_track_files,
                R.array.Audio152728_track_titles, R.array.Audio152728_track_descriptions,
                R.array.Audio152728_track_types).build();
        playlist.id = "Audio152728/playlist_0";
        playlist.fullClassName = "com.galrivio.aldowaysri.Audio152728";
        service.setPlaylist(playlist);
        broadcasts = TestSupport.record("com.galrivio.aldowaysri.broadcast.STATE_CHANGED",
                "com.galrivio.aldowaysri.broadcast.ERROR");
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent("com.galrivio.aldowaysri.audio.action." + action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.galrivio.aldowaysri.extra.TRACK_INDEX", trackIndex);
        }
        // Flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only broadcasts that carry a STATE extra, so ERROR broadcasts without one are skipped;
     * lastState throws when none were recorded.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.hasExtra("com.galrivio.aldowaysri.extra.STATE")) {
                states.add(intent.getStringExtra("com.galrivio.aldowaysri.extra.STATE"));
            }
        }
        return states;
    }

    private String lastState() {
        List<String> states = states();
        return states.get(states.size() - 1);
    }

    @Test
    public void playPauseStopNextAndPreviousActOnTheTracks() {
        send("PLAY", 0);
        assertEquals("[Preparing, Playing]", states().toString());
        assertTrue(service.getCurrentItem().isSameItem(playlist.getItem(0)));
        assertTrue(service.isLocalPlayback());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.galrivio.aldowaysri.Audio152728", opens.getComponent().getClassName());

        send("PAUSE", -1);
        assertEquals("Paused", lastState());
        send("PLAY", 0);
        assertEquals("Playing", lastState());
        assertEquals(0, playlist.getCurrentIndex());

        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        // Track 0 plays locally, while track 1, reached by NEXT, streams.
        assertTrue(service.isStreaming());
        assertEquals("Playing", lastState());
        send("PREVIOUS", -1);
        assertTrue(service.getCurrentItem().isSameItem(playlist.getItem(0)));

        send("STOP", -1);
        assertEquals("Stopped", lastState());
        // After STOP the reported position is -1.
        assertEquals(-1, service.getPosition());
    }

    private void complete() {
        // 1100 ms is just past the 1000 ms track length from setUp, so each call lets the current
        // track finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void aCompletedTrackIsFollowedAsTheRepeatAndShuffleModesSay() {
        // Index 2 is the last of the three tracks; with the default repeat mode, its end stops
        // playback and leaves the index at 2.
        send("PLAY", 2);
        complete();
        assertEquals("Stopped", lastState());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK restarts the same index when it ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        complete();
        assertEquals("Playing", lastState());
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps from the last index, 2, to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        complete();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        // Three completions must land on all three indices, so shuffle plays no track twice in
        // this round.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean[] played = new boolean[3];
        for (int i = 0; i < 3; i++) {
            complete();
            played[playlist.getCurrentIndex()] = true;
        }
        assertTrue(played[0] && played[1] && played[2]);
    }

    @Test
    public void aTrackThatCannotBeReadEndsInAnError() {
        // Preparing track 1's data source throws, so PLAY must end Stopped with an ERROR broadcast
        // last.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUri(1)), new IOException("gone"));
        send("PLAY", 1);
        assertEquals("Stopped", lastState());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertTrue(error.getStringExtra("com.galrivio.aldowaysri.extra.ERROR_MESSAGE").startsWith("Remote tone"));
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadIt() {
        Intent load = Audio152728_PlaylistManager.getLoadIntent(app, "Audio152728_playlist.json");
        Intent play = new Intent("com.galrivio.aldowaysri.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.galrivio.aldowaysri.extra.TRACK_INDEX", 1)
                .putExtra("com.galrivio.aldowaysri.extra.PLAYLIST_ID", "other")
                .putExtra("com.galrivio.aldowaysri.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The id "other" differs from the loaded playlist, so the service starts the load intent
        // instead of playing and sends no state.
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(states().isEmpty());

        Playlist other = new Playlist.PlaylistBuilder(app).addTracksFromResources(app, R.array.Audio152728_track_files,
                R.array.Audio152728_track_titles, R.array.Audio152728_track_descriptions,
                R.array.Audio152728_track_types).build();
        other.id = "other";
        // Once the manager reports the playlist, the service adopts it and plays the index 1 held
        // from the earlier request.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isSamePlaylist(service.getPlaylist()));
        assertEquals(1, other.getCurrentIndex());
        assertEquals("Playing", lastState());
        assertFalse(service.isStopped());
    }

    @Test
    public void withCachingOnADownloadedTrackPlaysFromItsFile() throws Exception {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        String uri = playlist.getItemUri(1);
        File file = File.createTempFile("remote", ".wav");
        // The map is registered under the name the service reads, with only a temp path for track
        // 1, so the first PLAY still streams.
        cache.setTempPath(uri, file.getPath());
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            send("PLAY", 1);
            assertTrue(service.isStreaming());
            // With the file flag set and the file moved to the cache path, playback still streams
            // while caching is off.
            cache.setFileFlag(uri, true);
            new File(cache.getCacheDirectory()).mkdirs();
            assertTrue(file.renameTo(new File(cache.getFilePath(uri))));
            send("PLAY", 1);
            assertTrue(service.isStreaming());
            // Only with caching enabled does the same PLAY use the local file.
            service.setCacheEnabled(true);
            service.setAutoResume(false);
            send("PLAY", 1);
            assertTrue(service.isLocalPlayback());
        } finally {
            // The registration is static, so it is cleared here to keep it out of other tests.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }
}
