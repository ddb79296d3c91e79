/*
 * Tests the playlist manager services by calling onHandleIntent or onStartCommand directly with
 * load, expand and cancel intents. It then checks the recorded broadcasts, the manager's static
 * current playlist and the status that readStatus returns. listen registers a recorder for the
 * broadcasts of the two managers whose prefixes it lists. last idles the main looper so pending
 * broadcasts arrive before the newest one is read. LocalServer serves the feeds, and each
 * expansion starts from a reset current playlist because the static playlist outlives a single
 * call. The episode screen tests also use savedPlaylist and podcastExpandIntent.
 */
package com.galrivio.aldowaysri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * An RSS feed with a channel title, author, description and image, and two items listed newest
     * first. The first item's duration is in hours:minutes:seconds and the second's is bare
     * seconds, so the expansion test checks both parsings.
     */
    static final String FEED = "<?xml version=\"1.0\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Local Talk</title><link>http://127.0.0.1:18089/</link><description>Talks</description>"
            + "<itunes:author>Ann</itunes:author>"
            + "<image><url>http://127.0.0.1:18089/cover.png</url><title>Cover</title><link>x</link></image>"
            + "<item><title>Second</title><description>Two</description>"
            + "<pubDate>Tue, 02 Jun 2026 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1:18089/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/>"
            + "<itunes:duration>1:02:03</itunes:duration></item>"
            + "<item><title>First</title><description>One</description>"
            + "<pubDate>Mon, 01 Jun 2026 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1:18089/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/>"
            + "<itunes:duration>95</itunes:duration></item>"
            + "</channel></rss>";

    /**
     * Prefixes of the managers' intent actions: an action is the prefix plus "action." or
     * "broadcast." and then a name.
     */
    private static final String AUDIO = "com.galrivio.aldowaysri.Audio152728.PlaylistManager.";
    private static final String PODCAST = "com.galrivio.aldowaysri.Podcast23096.PlaylistManager.";
    /**
     * Every manager shares these extra keys and uses this one prefix, whatever the action's prefix
     * is.
     */
    private static final String EXTRA = "com.galrivio.aldowaysri.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void listen() {
        // Two prefixes times five names give ten actions. The third manager's prefix is absent, so
        // its test reads the status instead of broadcasts.
        List<String> actions = new ArrayList<>();
        for (String prefix : new String[] {AUDIO, PODCAST}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                actions.add(prefix + "broadcast." + name);
            }
        }
        broadcasts = TestSupport.record(actions.toArray(new String[0]));
    }

    /**
     * Builds a playlist from the Audio152728 resource arrays with a fixed id and writes it to
     * filename. It returns the in-memory playlist so a caller can compare it with what a later
     * load gives back.
     */
    static Playlist savedPlaylist(Context context, String filename) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio152728/playlist_0";
        Playlist playlist = builder.addTracksFromResources(context, R.array.Audio152728_track_files,
                R.array.Audio152728_track_titles, R.array.Audio152728_track_descriptions,
                R.array.Audio152728_track_types).build();
        new Playlist.PlaylistStore(playlist).save(context, filename);
        return playlist;
    }

    private Intent last() {
        // Broadcasts are delivered through the main looper, so without idling the newest one may
        // not be recorded yet. With nothing recorded, the get below throws.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void loadReportsFreshStaleMissingAndEmptyFilenames() throws Exception {
        Audio152728_PlaylistManager manager = Robolectric.buildService(Audio152728_PlaylistManager.class).create().get();
        Playlist saved = savedPlaylist(app, "Audio152728_playlist.json");

        manager.onHandleIntent(Audio152728_PlaylistManager.getLoadIntent(app, "Audio152728_playlist.json"));
        Intent loaded = last();
        assertEquals(AUDIO + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(saved.contentEquals(Audio152728_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audio152728_PlaylistManager.readStatus(app));

        // Makes the saved file older than the one-millisecond max age passed next, so the same
        // file that loaded as FRESH now reports STALE.
        Thread.sleep(5);
        manager.onHandleIntent(Audio152728_PlaylistManager.getLoadIntent(app, "Audio152728_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(AUDIO + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        manager.onHandleIntent(Audio152728_PlaylistManager.getLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio152728_PlaylistManager.readStatus(app));

        // An empty filename does not give NOT_FOUND like a missing file does. It ends in an ERROR
        // broadcast and the ERROR_LOADING status.
        manager.onHandleIntent(Audio152728_PlaylistManager.getLoadIntent(app, ""));
        assertEquals(AUDIO + "broadcast.ERROR", last().getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio152728_PlaylistManager.readStatus(app));
    }

    /**
     * Builds an explicit EXPAND intent for the given manager class. It names the four resource
     * arrays that describe the tracks and asks for a save under filename after expanding.
     */
    private static Intent expandIntent(String prefix, Class<?> manager, String filename, int files, int titles,
            int descriptions, int types) {
        return new Intent(prefix + "action.EXPAND", null, RuntimeEnvironment.getApplication(), manager)
                .putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * With the Podcast23096 arrays, the expansion requests the feed at /podcast/feed.xml, which
     * the tests serve.
     */
    static Intent podcastExpandIntent() {
        return expandIntent(PODCAST, Podcast23096_PlaylistManager.class, "Podcast23096_playlist.json",
                R.array.Podcast23096_track_files, R.array.Podcast23096_track_titles,
                R.array.Podcast23096_track_descriptions, R.array.Podcast23096_track_types);
    }

    /**
     * Installs an empty playlist with a fixed id, so each expansion starts without tracks left
     * over from an earlier step.
     */
    static void setEmptyPodcastPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "Podcast23096/podcast_playlist_2";
        Podcast23096_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    @Test
    public void expandTurnsTracksAndAFeedIntoAPlaylistThatIsSavedAndLoadedBack() throws Exception {
        Audio152728_PlaylistManager audioManager = Robolectric.buildService(Audio152728_PlaylistManager.class).create().get();
        Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(app);
        empty.id = "Audio152728/playlist_0";
        Audio152728_PlaylistManager.setCurrentPlaylist(empty.build());
        // The service playing the list takes the expanded one.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The service holds the playlist object from before the expansion. The size check on the
        // service below shows that the expansion reaches the playlist being played.
        service.setPlaylist(Audio152728_PlaylistManager.getCurrentPlaylist());
        // With an empty filename, only the PLAYLIST_EXPANDED broadcast is checked for this
        // manager.
        audioManager.onHandleIntent(expandIntent(AUDIO, Audio152728_PlaylistManager.class, "", R.array.Audio152728_track_files,
                R.array.Audio152728_track_titles, R.array.Audio152728_track_descriptions, R.array.Audio152728_track_types));
        assertEquals(AUDIO + "broadcast.PLAYLIST_EXPANDED", last().getAction());
        Playlist tracks = Audio152728_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, tracks.size());
        assertEquals(3, service.getPlaylist().size());
        // The resource arrays give an asset as the first track and a live stream as the third.
        assertTrue(tracks.getItem(0).isAsset());
        assertTrue(tracks.getItem(2).trackType.isLiveStream());

        Podcast23096_PlaylistManager manager = Robolectric.buildService(Podcast23096_PlaylistManager.class).create().get();
        setEmptyPodcastPlaylist();
        service.setPlaylist(Podcast23096_PlaylistManager.getCurrentPlaylist());
        // The expansion runs to completion inside onHandleIntent, so the server can close before
        // the assertions.
        try (LocalServer server = new LocalServer().serve("/podcast/feed.xml", "application/rss+xml", FEED)) {
            manager.onHandleIntent(podcastExpandIntent());
        }
        // Expanding broadcasts PLAYLIST_EXPANDED and saving then broadcasts PLAYLIST_SAVED, so the
        // two newest records come in that order.
        assertEquals(PODCAST + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals(PODCAST + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        Playlist podcast = Podcast23096_PlaylistManager.getCurrentPlaylist();
        // Channel fields become playlist fields and items keep the feed's order, so getItem(0) is
        // the item titled "Second".
        assertEquals("Local Talk", podcast.title);
        assertEquals("Ann", podcast.author);
        assertEquals("Talks", podcast.description);
        assertEquals("http://127.0.0.1:18089/cover.png", podcast.imageUrl);
        assertEquals(2, podcast.size());
        assertEquals(2, service.getPlaylist().size());
        AudioItem second = podcast.getItem(0);
        assertEquals("Second", second.title);
        assertEquals("http://127.0.0.1:18089/ep2.mp3", second.uri);
        assertEquals("Tue, 02 Jun 2026 10:00:00 GMT", second.pubDate);
        // "1:02:03" becomes 1×3600 + 2×60 + 3 = 3723 seconds, while the bare "95" stays 95.
        assertEquals(3723, second.duration);
        assertEquals(95, podcast.getItem(1).duration);
        assertTrue(second.isDownloadable());

        // Loading the file that the expansion saved must give back the same content, order,
        // durations and files.
        manager.onHandleIntent(Podcast23096_PlaylistManager.createLoadIntent(app, "Podcast23096_playlist.json"));
        assertEquals(PODCAST + "broadcast.PLAYLIST_LOADED", last().getAction());
        Playlist loaded = Podcast23096_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.contentEquals(podcast));
        assertEquals("Second", loaded.getItem(0).title);
        assertEquals(3723, loaded.getItem(0).duration);
        assertArrayEquals(podcast.files, loaded.files);
    }

    @Test
    public void cancelStopsAnExpansionInProgress() throws Exception {
        Podcast23096_PlaylistManager manager = Robolectric.buildService(Podcast23096_PlaylistManager.class).create().get();
        setEmptyPodcastPlaylist();
        // The latch is counted down only at the end, so until then the server holds the feed
        // request open and the expansion cannot finish on its own.
        CountDownLatch never = new CountDownLatch(1);
        try (LocalServer server = new LocalServer().hold("/podcast/feed.xml", never)) {
            // onHandleIntent blocks on the held request, so it runs on its own thread while this
            // thread sends the cancel.
            Thread expansion = new Thread(() -> manager.onHandleIntent(podcastExpandIntent()));
            expansion.start();
            // Waiting for the request ensures the cancel arrives while the expansion is mid-fetch,
            // not before it starts.
            assertTrue(server.requested.await(10, TimeUnit.SECONDS));
            // The cancel goes through onStartCommand, the entry a started service receives, with
            // start id 2.
            manager.onStartCommand(new Intent(PODCAST + "action.CANCEL", null, app, Podcast23096_PlaylistManager.class), 0, 2);
            expansion.join(10000);
            // Releases the held server handler before close stops the server.
            never.countDown();
        }
        Intent error = last();
        assertEquals(PODCAST + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast23096_PlaylistManager.readStatus(app));
    }

    @Test
    public void aFeedThatCannotBeReadEndsTheExpansionInError() throws Exception {
        Podcast23096_PlaylistManager manager = Robolectric.buildService(Podcast23096_PlaylistManager.class).create().get();
        // null means no page is served, so the fetch gets a 404. The other string is malformed XML
        // whose closing tag matches no open element.
        for (String feed : new String[] {null, "<rss><channel></item></rss>"}) {
            setEmptyPodcastPlaylist();
            // Each round needs a fresh server, and since the port is fixed, each server must close
            // before the next one opens.
            try (LocalServer server = new LocalServer()) {
                if (feed != null) {
                    server.serve("/podcast/feed.xml", "text/xml", feed);
                }
                manager.onHandleIntent(podcastExpandIntent());
            }
            assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        }
        // A store that was never loaded yields no playlist.
        assertNull(new Playlist.PlaylistStore().createPlaylist(app));
    }

    @Test
    public void theThirdManagerExpandsSavesAndLoadsToo() throws Exception {
        // This prefix is not among those that listen records, so the test checks readStatus
        // instead of broadcasts.
        String prefix = "com.galrivio.aldowaysri.Audioplayer_1587851220_8c6e950ddd.PlaylistManager.";
        Audioplayer_1587851220_8c6e950ddd_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1587851220_8c6e950ddd_PlaylistManager.class).create().get();
        // The title, folder, extra and activity class set on the empty playlist must survive the
        // expansion. The activity class comes back as fullClassName.
        Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(app);
        empty.id = "Audioplayer/playlist";
        empty.title = "Sounds";
        empty.folder = "sounds";
        empty.extra = "x";
        empty.activityClassName = Audio152728.class.getName();
        Audioplayer_1587851220_8c6e950ddd_PlaylistManager.setCurrentPlaylist(empty.build());
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(Audioplayer_1587851220_8c6e950ddd_PlaylistManager.getCurrentPlaylist());
        // This manager also takes its tracks from the Audio152728 arrays.
        manager.onHandleIntent(expandIntent(prefix, Audioplayer_1587851220_8c6e950ddd_PlaylistManager.class,
                "Audioplayer.json", R.array.Audio152728_track_files, R.array.Audio152728_track_titles,
                R.array.Audio152728_track_descriptions, R.array.Audio152728_track_types));
        // SAVED shows that the expansion also wrote Audioplayer.json, which the load below reads.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1587851220_8c6e950ddd_PlaylistManager.readStatus(app));
        Playlist expanded = Audioplayer_1587851220_8c6e950ddd_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("sounds", expanded.folder);
        assertEquals("Sounds", expanded.title);
        assertEquals("x", expanded.extra);
        assertEquals(Audio152728.class.getName(), expanded.fullClassName);
        // The main looper is idled before the service is read, as last() does in the other tests.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, service.getPlaylist().size());

        // Clearing the current playlist makes the comparison below depend on the load alone.
        Audioplayer_1587851220_8c6e950ddd_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Audioplayer_1587851220_8c6e950ddd_PlaylistManager.newLoadIntent(app, "Audioplayer.json"));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1587851220_8c6e950ddd_PlaylistManager.readStatus(app));
        assertTrue(expanded.contentEquals(Audioplayer_1587851220_8c6e950ddd_PlaylistManager.getCurrentPlaylist()));
    }
}
