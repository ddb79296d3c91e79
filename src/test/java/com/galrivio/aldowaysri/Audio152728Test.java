package com.galrivio.aldowaysri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio152728Test {

    private SystemHost host;
    private ActivityController<Audio152728> controller;
    private Audio152728 screen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new SystemHost();
        controller = Robolectric.buildActivity(Audio152728.class).setup();
        screen = controller.get();
        host.settle();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void theScreenOpensWithItsTitleTracksAndControls() {
        assertEquals("Audio Player", screen.getTitle().toString());
        RecyclerView list = list();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tone", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void aTappedTrackPlaysAndTheButtonsActOnTheService() {
        AudioService service = host.service(AudioService.class);
        list().getChildAt(1).performClick();
        host.settle();
        assertEquals("Remote tone", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(text(R.id.time_current).startsWith("0:0"));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Remote tone", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(service.isStopped());

        // With another list in the service, next moves this list's selection, which play then plays.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        click(R.id.next);
        assertTrue(service.isStopped());
        click(R.id.play);
        assertEquals("Live stream", text(R.id.track_title));
    }
}
