package com.galrivio.aldowaysri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Podcast23096EpisodeTest {

    static final String EP2 = LocalServer.BASE + "/ep2.mp3";

    private SystemHost host;
    private LocalServer server;
    private ActivityController<Podcast23096> list;
    private ActivityController<Podcast23096_Episode> controller;
    private Podcast23096_Episode screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = Podcast23096Test.podcastServer();
        host = new SystemHost();
        list = Robolectric.buildActivity(Podcast23096.class).setup();
        host.settle();
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).performClick();
        openEpisode(shadowOf(list.get()).getNextStartedActivity());
    }

    private void openEpisode(Intent intent) {
        assertEquals(Podcast23096_Episode.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Podcast23096_Episode.class, intent).setup();
        screen = controller.get();
        host.settle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        list.pause().stop().destroy();
        host.close();
        server.close();
    }

    private String text(int id) {
        TextView view = (TextView) screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void anEpisodeIsShownAndPlaysAsTheDefaultPlayModeSays() {
        assertEquals("Second", text(R.id.title_text));
        assertEquals("1 of 2", text(R.id.track_text));
        assertTrue(text(R.id.date_text), text(R.id.date_text).matches("Jun 2(, 2026)?|.* ago"));
        assertEquals("Two", text(R.id.description_text));

        AudioService service = host.service(AudioService.class);
        click(R.id.play);
        assertTrue(service.isStreaming());
        assertEquals("Second", service.getNowPlayingText());
        assertEquals("Playing", text(R.id.status_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A drag: the bar moves, and its listener hears it from the user.
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30, service.getPosition() / 1000);
        assertEquals(30000, host.service(AudioCacheService.class).getProgress(EP2));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(30, service.getPosition() / 1000);

        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        screen.findViewById(R.id.pause).performClick();
        controller.pause().stop().destroy();
        openEpisode(new Intent(list.get(), Podcast23096_Episode.class).putExtra("TRACK_INDEX", 1));
        assertEquals("2 of 2", text(R.id.track_text));
        click(R.id.play);
        assertTrue(host.service(AudioCacheService.class).isDownloaded(LocalServer.BASE + "/ep1.mp3"));
        assertEquals("Downloaded", text(R.id.status_text));
        click(R.id.play);
        assertTrue(service.isLocalPlayback());
        assertEquals("First", service.getNowPlayingText());
    }
}
