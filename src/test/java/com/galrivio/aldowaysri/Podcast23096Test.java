/*
 * Drives the podcast screen under Robolectric against a LocalServer that serves a feed and two
 * episodes, with a SystemHost creating and running the app's services inside the test. Each test
 * begins with the screen already open and settled, and tearDown then removes the activity, the
 * services and the server in that order. One test follows the list from network to saved file and
 * back, then through refresh and unbinding. The other works the rows' context menus, the options
 * menu and the audio cache. rows() and contextMenu() read the list only after forcing a layout.
 */
package com.galrivio.aldowaysri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast23096Test {

    /**
     * Body of both episodes: 100 * 1024 gives 102,400 bytes.
     */
    static final byte[] EPISODE = new byte[100 * 1024];

    private SystemHost host;
    private LocalServer server;
    private ActivityController<Podcast23096> controller;
    private Podcast23096 screen;

    /**
     * Both episode paths answer 200 as audio/mpeg with the same body, and the feed comes from
     * PlaylistManagersTest.FEED.
     */
    static LocalServer podcastServer() throws Exception {
        return new LocalServer().serve("/podcast/feed.xml", "application/rss+xml", PlaylistManagersTest.FEED)
                .serve("/ep1.mp3", 200, "audio/mpeg", EPISODE).serve("/ep2.mp3", 200, "audio/mpeg", EPISODE);
    }

    @Before
    public void setUp() throws Exception {
        // Storage state and media info are set before open(), because the screen starts its work
        // as soon as it is set up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = podcastServer();
        host = new SystemHost();
        open();
    }

    @After
    public void tearDown() {
        // The activity goes first so that it unbinds before host.close() destroys the services it
        // is bound to.
        controller.pause().stop().destroy();
        host.close();
        server.close();
    }

    private void open() {
        // setup() carries the activity to resumed; settle() then delivers the service intents this
        // started and idles the main looper.
        controller = Robolectric.buildActivity(Podcast23096.class).setup();
        screen = controller.get();
        host.settle();
    }

    /**
     * A fresh activity keeps nothing in its fields, so what it shows must come from storage or the
     * services.
     */
    private void reopen() {
        controller.pause().stop().destroy();
        open();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no child rows to read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        // Each row reads as "title" or, when the status is visible, "title / status", as in "First
        // / Downloaded".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView status = (TextView) row.findViewById(R.id.status_text);
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText()
                    + (status.getVisibility() == View.VISIBLE ? " / " + status.getText() : ""));
        }
        return rows;
    }

    @Test
    public void theFeedIsExpandedIntoTheListSavedLoadedBackAndRefreshed() {
        assertEquals("[Second, First]", rows().toString());
        // The screen has written the expanded feed to storage once the list is shown.
        assertEquals(PlaylistStatus.SAVED, Podcast23096_PlaylistManager.readStatus(screen));

        // With the server gone, the list comes from the saved file.
        server.close();
        // With no server, the rows can only come from the saved copy.
        reopen();
        assertEquals("[Second, First]", rows().toString());

        // Only ep1's row, titled First, gains a status.
        host.service(AudioCacheService.class).setStatus(LocalServer.BASE + "/ep1.mp3", CacheItem.CacheState.DOWNLOADED);
        host.settle();
        assertEquals("[Second, First / Downloaded]", rows().toString());

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // While the refresh runs its item carries an action view, which is gone once settle() has
        // let the refresh end.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.settle();
        assertNull(MenuItemCompat.getActionView(refresh));
        // The refresh fails because the server is closed, and that status is stored.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast23096_PlaylistManager.readStatus(screen));

        // Stopped before its service connections arrive, the screen still unbinds.
        controller.pause().stop();
        // Stopping again before settling means the service connections are never delivered; no
        // connection may be left bound.
        controller.restart().start().pause().stop();
        assertEquals(0, shadowOf(screen.getApplication()).getBoundServiceConnections().size());
        // Resumed again so that tearDown's pause, stop and destroy run from the state they expect.
        controller.restart().start().resume();
    }

    /**
     * Holds the menu from the last contextMenu() call; choose() acts on it, so contextMenu() must
     * come first.
     */
    private Menu menu;

    private List<String> contextMenu(int position) {
        menu = TestSupport.contextMenu(list().getChildAt(position));
        return TestSupport.titles(menu);
    }

    private void choose(String title) {
        TestSupport.choose(screen, menu, title);
        host.settle();
    }

    @Test
    public void theListsMenusActOnTheEpisodesAndThePlayer() throws Exception {
        AudioService service = host.service(AudioService.class);
        // With nothing playing, the first row, Second, offers only Stream.
        assertEquals("[Stream]", contextMenu(0).toString());
        choose("Stream");
        assertTrue(service.isStreaming());
        assertEquals("Second", service.getNowPlayingText());
        List<String> playing = contextMenu(0);
        // containsAll rather than equality, so other entries may appear beside Pause and Stop.
        assertTrue(playing.toString(), playing.containsAll(Arrays.asList("Pause", "Stop")));
        choose("Pause");
        assertTrue(service.isPaused());
        contextMenu(0);
        choose("Stop");
        assertTrue(service.isStopped());

        // Row 1 is First, and the episode screen gets that position as TRACK_INDEX.
        contextMenu(1);
        choose("Stream");
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // getNextStartedActivity() consumes the intent it returns.
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast23096_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A downloaded episode is rewound to its start, played from the cache and deleted.
        AudioCacheService cache = host.service(AudioCacheService.class);
        String second = LocalServer.BASE + "/ep2.mp3";
        cache.download(second, false);
        host.settle();
        // Offline, the screen's cache check on its return still finds the file.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(screen.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        controller.pause().stop().restart().resume();
        host.settle();
        assertTrue(cache.isDownloaded(second));
        // A nonzero position gives Rewind something to reset to 0.
        cache.setProgress(second, 5000);
        assertTrue(contextMenu(0).containsAll(Arrays.asList("Play", "Rewind", "Delete")));
        choose("Rewind");
        assertEquals(0, cache.getProgress(second));
        contextMenu(0);
        choose("Play");
        assertTrue(service.isLocalPlayback());
        contextMenu(0);
        choose("Delete");
        // Deletion may finish after the choice, so this polls up to 100 times, 20 ms apart, about
        // 2 s, settling between checks.
        for (int i = 0; i < 100 && cache.isDownloaded(second); i++) {
            Thread.sleep(20);
            host.settle();
        }
        assertFalse(cache.isDownloaded(second));
    }
}
