/*
 * Drives the podcast episode screen through Robolectric. setUp opens the podcast list, clicks its
 * first row and opens the episode screen from the intent that click starts. LocalServer serves the
 * feed and episodes, and SystemHost is how the tests reach the app's services and deliver intents
 * to them. Each interaction is followed by host.settle so the screen, the player and the cache
 * service catch up before the assertions. tearDown destroys the episode screen, then the list, and
 * then closes the host and the server.
 */
package com.galrivio.aldowaysri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Podcast23096EpisodeTest {

    /**
     * The feed's first-listed episode, the one that row 0 opens.
     */
    static final String EP2 = LocalServer.BASE + "/ep2.mp3";

    private SystemHost host;
    private LocalServer server;
    private ActivityController<Podcast23096> list;
    private ActivityController<Podcast23096_Episode> controller;
    private Podcast23096_Episode screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a duration of 60000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = Podcast23096Test.podcastServer();
        host = new SystemHost();
        list = Robolectric.buildActivity(Podcast23096.class).setup();
        host.settle();
        listRow(0).performClick();
        // The click starts the episode screen from the list activity, so the list's next started
        // activity holds the intent to open.
        openEpisode(shadowOf(list.get()).getNextStartedActivity());
    }

    /**
     * The RecyclerView has no children until it is measured and laid out. After layout at 480 by
     * 800, the child index matches the adapter position while every row fits.
     */
    private View listRow(int position) {
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows.getChildAt(position);
    }

    private void openEpisode(Intent intent) {
        assertEquals(Podcast23096_Episode.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume. settle then lets services and broadcasts reach the
        // new screen.
        controller = Robolectric.buildActivity(Podcast23096_Episode.class, intent).setup();
        screen = controller.get();
        host.settle();
    }

    @After
    public void tearDown() {
        // The episode screen goes first because it was opened from the list.
        controller.pause().stop().destroy();
        list.pause().stop().destroy();
        host.close();
        server.close();
    }

    private String text(int id) {
        TextView view = (TextView) screen.findViewById(id);
        // Hidden views read as "(hidden)" so an assertion can tell a hidden field from an empty
        // one.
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
        // The date may be shown in absolute form or relative to now, so either form is accepted.
        assertTrue(text(R.id.date_text), text(R.id.date_text).matches("Jun 2(, 2026)?|.* ago"));
        assertEquals("Two", text(R.id.description_text));

        AudioService service = host.service(AudioService.class);
        click(R.id.play);
        assertTrue(service.isStreaming());
        assertEquals("Second", service.getNowPlayingText());
        assertEquals("Streaming", text(R.id.status_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // "1:00" comes from the 60000 ms duration that the media shadow reports.
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A drag: the bar moves, and its listener hears it from the user.
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        // 30000 ms of progress is a position of 30 seconds, and the cache service stores the same
        // 30000 offset for the episode.
        assertEquals(30, service.getPosition() / 1000);
        assertEquals(30000, host.service(AudioCacheService.class).getProgress(EP2));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Streaming", text(R.id.status_text));
        // Pausing and resuming keeps the 30-second position.
        assertEquals(30, service.getPosition() / 1000);

        // DOWNLOAD as the default play mode makes play on the next episode download it first. The
        // current episode is paused before its screen goes away.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        screen.findViewById(R.id.pause).performClick();
        controller.pause().stop().destroy();
        // TRACK_INDEX 1 opens the second feed item.
        openEpisode(new Intent(list.get(), Podcast23096_Episode.class).putExtra("TRACK_INDEX", 1));
        assertEquals("2 of 2", text(R.id.track_text));
        click(R.id.play);
        // The first play only downloads the episode; the second play then plays the local copy.
        assertTrue(host.service(AudioCacheService.class).isDownloaded(LocalServer.BASE + "/ep1.mp3"));
        assertEquals("Downloaded", text(R.id.status_text));
        click(R.id.play);
        assertTrue(service.isLocalPlayback());
        assertEquals("Playing", text(R.id.status_text));
        assertEquals("First", service.getNowPlayingText());
    }

    @Test
    public void theNotificationOfAPlayingEpisodeOpensItsScreen() throws Exception {
        click(R.id.play);
        // The foreground notification's content intent is a pending intent, and its saved intent
        // is what tapping the notification would start.
        Intent open = shadowOf(shadowOf(host.service(AudioService.class)).getLastForegroundNotification()
                .contentIntent).getSavedIntent();
        assertEquals(Podcast23096_Episode.class.getName(), open.getComponent().getClassName());
        controller.pause().stop().destroy();
        openEpisode(open);
        assertEquals("Second", text(R.id.title_text));
        assertEquals("1 of 2", text(R.id.track_text));

        // The saved playlist file names the episode screen class as fullClassName.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(screen, "Podcast23096_playlist.json");
        assertEquals(Podcast23096_Episode.class.getName(), store.createPlaylist(screen).fullClassName);
    }

    /**
     * Holds the context menu built last, so choose acts on the same menu whose titles were just
     * read.
     */
    private Menu menu;

    private List<String> contextMenu() {
        menu = TestSupport.contextMenu(screen.findViewById(R.id.play));
        return TestSupport.titles(menu);
    }

    private void choose(String title) {
        TestSupport.choose(screen, menu, title);
        host.settle();
    }

    private List<String> visibleOptions() {
        List<String> titles = new ArrayList<>();
        Menu options = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu runs first so that item visibility reflects the current playback
        // state.
        screen.onPrepareOptionsMenu(options);
        for (int i = 0; i < options.size(); i++) {
            if (options.getItem(i).isVisible()) {
                titles.add(options.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    @Test
    public void theMenusOfferWhatTheStateAllowsAndDoIt() throws Exception {
        AudioService service = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // When playback is stopped, Stream is the only choice.
        assertEquals("[Stream]", contextMenu().toString());
        choose("Stream");
        assertTrue(service.isStreaming());
        List<String> streaming = contextMenu();
        assertTrue(streaming.containsAll(Arrays.asList("Pause", "Stop")) && !streaming.contains("Stream"));
        View row = listRow(0);
        // The list row mirrors the streaming state, and its own context menu drops Stream as well.
        assertEquals("Streaming", ((TextView) row.findViewById(R.id.status_text)).getText().toString());
        assertFalse(TestSupport.titles(TestSupport.contextMenu(row)).contains("Stream"));
        choose("Pause");
        assertTrue(service.isPaused());
        ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(5000);
        List<String> paused = contextMenu();
        assertTrue(paused.containsAll(Arrays.asList("Stop", "Rewind")) && !paused.contains("Pause"));
        // The bar and the service both sit at 5000 ms, so Rewind has a position to undo; it brings
        // both the position and the cached progress back to 0.
        service.seekTo(5000);
        choose("Rewind");
        assertEquals(0, service.getPosition());
        assertEquals(0, cache.getProgress(EP2));
        choose("Stop");
        assertTrue(service.isStopped());
        assertEquals("[Stream]", contextMenu().toString());

        // The held page keeps the download from finishing, and download queues a service intent
        // that the test captures next.
        server.hold("/ep2.mp3", new CountDownLatch(1));
        assertTrue(cache.download(EP2, false));
        Intent download = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals("[Cancel download, Stream]", contextMenu().toString());
        // The captured download intent is delivered only after the cancel, so the download starts
        // already cancelled and ends in the CANCELLED state.
        choose("Cancel download");
        host.deliver(download);
        host.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(EP2));
        assertEquals("Download cancelled", text(R.id.status_text));

        // Replacing the page lets this second download complete.
        server.serve("/ep2.mp3", 200, "audio/mpeg", Podcast23096Test.EPISODE);
        cache.download(EP2, false);
        host.settle();
        assertEquals("[Play, Delete]", contextMenu().toString());
        choose("Delete");
        // The deletion finishes in the background, so this polls up to 100 times at 20 ms, two
        // seconds in all.
        for (int i = 0; i < 100 && cache.isDownloaded(EP2); i++) {
            Thread.sleep(20);
            host.settle();
        }
        assertFalse(cache.isDownloaded(EP2));
        assertEquals("Deleted", text(R.id.status_text));
        choose("Play");
        assertTrue(service.isStreaming());

        // While its own episode plays, the options menu hides "Go to current track".
        assertEquals("[Rewind, Stop, Preferences]", visibleOptions().toString());
        controller.pause().stop().destroy();
        openEpisode(new Intent(list.get(), Podcast23096_Episode.class).putExtra("TRACK_INDEX", 1));
        // On a different episode, "Go to current track" appears and leads back to the playing
        // episode, "Second".
        assertEquals("[Go to current track, Rewind, Stop, Preferences]", visibleOptions().toString());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("Second", text(R.id.title_text));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theScreensKeepTheirPlaylistAndEpisodeAcrossRecreationAndReturn() throws Exception {
        controller.pause().stop().destroy();
        openEpisode(new Intent(list.get(), Podcast23096_Episode.class).putExtra("TRACK_INDEX", 1));
        // Recreating the episode screen keeps the second track.
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertEquals("First", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));

        list.recreate();
        host.settle();
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Stopping and restarting the list keeps its two rows.
        list.pause().stop();
        host.settle();
        list.restart().start().resume();
        host.settle();
        assertEquals(2, ((RecyclerView) list.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        controller.pause().stop();
        controller.restart().start().resume();
        host.settle();
        assertEquals("First", text(R.id.title_text));

        // Another screen's playlist changes track: this screen keeps its episode.
        AudioService service = host.service(AudioService.class);
        // savedPlaylist gives the service a list from other.json, so the next-track intent that
        // follows acts on that list.
        service.setPlaylist(PlaylistManagersTest.savedPlaylist(screen, "other.json"));
        host.deliver(new Intent(AudioService.ACTION_NEXT, null, screen, AudioService.class));
        host.settle();
        assertEquals("First", text(R.id.title_text));

        // Stopped before its connection to the player arrives, the screen still unbinds.
        controller.pause().stop();
        // The count taken while the screen is stopped is the baseline.
        int bindings = shadowOf(screen.getApplication()).getBoundServiceConnections().size();
        // There is no settle between start and stop, so no connection callback has run. The
        // unchanged count shows that the bind was undone anyway.
        controller.restart().start().pause().stop();
        assertEquals(bindings, shadowOf(screen.getApplication()).getBoundServiceConnections().size());
        controller.restart().start().resume();
    }
}
