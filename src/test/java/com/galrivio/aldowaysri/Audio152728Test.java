package com.galrivio.aldowaysri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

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
}
