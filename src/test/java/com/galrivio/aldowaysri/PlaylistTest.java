/*
 * Tests Playlist navigation, shuffling and the PlaylistStore file round trip on lists of remote
 * tracks built in memory. Each test builds its own playlists, so playing state does not carry over
 * between tests.
 */
package com.galrivio.aldowaysri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds size remote tracks whose file, title and description are all the same URL; a size of
     * 0 gives an empty playlist.
     */
    private Playlist playlist(int size) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1:18089/" + i + ".mp3";
            types[i] = "remote";
        }
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousMoveAsTheRepeatModeSays() {
        Playlist playlist = playlist(3);
        // With no tracks, next returns -1. A fresh three-track list returns 0 on completion, so it
        // starts before the first track.
        assertEquals(-1, playlist(0).next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.next(Playlist.AdvanceMode.COMPLETION));
        // From index 0, previous wraps to the last index, 2.
        assertEquals(2, playlist.previous());
        // Completion at the last track with no repeat returns -1 and leaves the index at 2. A
        // manual next from there wraps to 0.
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(Playlist.AdvanceMode.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track on completion, but a manual next still moves on,
        // from 0 to 1.
        assertEquals(0, playlist.next(Playlist.AdvanceMode.COMPLETION));
        assertEquals(1, playlist.next(Playlist.AdvanceMode.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps a completion from index 2 back to 0.
        assertEquals(0, playlist.next(Playlist.AdvanceMode.COMPLETION));
    }

    @Test
    public void aShuffleStartsAtTheCurrentTrackAndPlaysEachTrackOnce() {
        Playlist first = playlist(8);
        Playlist second = playlist(8);
        for (Playlist playlist : new Playlist[] {first, second}) {
            playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // Two lists shuffled from the same starting index must end up in the same order, as
            // the first check requires.
            playlist.setCurrentIndex(5);
            playlist.shuffle();
        }
        assertTrue(first.hasSameOrder(second));
        // hasSameOrder also compares the shuffle mode, so switching one list to SEQUENTIAL makes
        // the orders differ.
        second.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertFalse(first.hasSameOrder(second));

        boolean[] played = new boolean[8];
        played[5] = true;
        int last = -1;
        // Seven completions must reach each of the other seven tracks exactly once. Track 5 starts
        // marked as played because the shuffle begins there.
        for (int i = 1; i < 8; i++) {
            last = first.next(Playlist.AdvanceMode.COMPLETION);
            assertFalse("track " + last + " twice", played[last]);
            played[last] = true;
        }
        // With ALL_TRACKS, the eighth completion returns to the start, 5, and previous goes back
        // to the last track visited.
        assertEquals(5, first.next(Playlist.AdvanceMode.COMPLETION));
        assertEquals(last, first.previous());
    }

    @Test
    public void theStoreReadsBackWhatItWroteAndRefusesOtherFiles() throws Exception {
        Playlist saved = playlist(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(1);
        Playlist.PlaylistStore writer = new Playlist.PlaylistStore(saved);
        writer.save(app, "list.json");

        Playlist.PlaylistStore reader = new Playlist.PlaylistStore();
        reader.load(app, "list.json");
        // The matching timestamp shows that load reads the time save wrote, not a new time.
        assertEquals(writer.timestamp, reader.timestamp);
        Playlist loaded = reader.createPlaylist(app);
        assertTrue(loaded.contentEquals(saved));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(Arrays.equals(saved.files, loaded.files));

        // A truncated JSON file makes load record an error instead of throwing, and no playlist is
        // created from it.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json"))) {
            out.write("{\"timestamp\": 1, \"playlist\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistStore bad = new Playlist.PlaylistStore();
        bad.load(app, "bad.json");
        assertTrue(bad.hasError());
        assertNull(bad.createPlaylist(app));

        try {
            // A missing file makes load throw FileNotFoundException rather than record an error.
            new Playlist.PlaylistStore().load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        Playlist.PlaylistStore cancelled = new Playlist.PlaylistStore(saved);
        // A store in the CANCELLED state writes no file on save.
        cancelled.state = Playlist.PlaylistStore.State.CANCELLED;
        cancelled.save(app, "cancelled.json");
        assertFalse(new File(app.getFilesDir(), "cancelled.json").exists());
    }
}
