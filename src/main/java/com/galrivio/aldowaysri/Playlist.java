/*
 * Holds a list of AudioItem tracks and moves a current index through it, either in list order or
 * through a shuffled order that is built lazily whenever shuffle mode is on and no order of the
 * right size exists. PlaylistBuilder assembles a Playlist from parallel source arrays, fetching
 * and parsing an RSS feed for each podcast entry, and it can be cancelled from another thread
 * while it does so. build then copies the builder's fields into a new Playlist. PlaylistStore
 * turns a Playlist into JSON in the app's files folder and back, tracking its progress in a public
 * volatile state whose CANCELLED value stops load and save.
 */
package com.galrivio.aldowaysri;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the current index, repeat and shuffle modes, the player state and
 * the screen that shows it. The source arrays it was built from are kept so that it can be
 * expanded again.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the current track changes: the user asked, or the last one completed. */
    public enum AdvanceMode { MANUAL, COMPLETION }

    public enum Type { AUTOMATIC, MANUAL }

    /** Every playlist shuffles from this seed, so lists of one size shuffle into one order. */
    private static long shuffleSeed = new Random().nextLong();

    /**
     * Playlists are matched by this id alone; a null id matches nothing, not even the same object.
     */
    public String id;
    public String title = "";
    public String author = "";
    public String link = "";
    public String description = "";
    public String imageUrl = "";
    /** The assets folder of asset tracks; empty for the assets' root. */
    public String folder = "";
    public String extra = "";
    /**
     * files, titles, descriptions and trackTypes are parallel source arrays, indexed alike; their
     * length can differ from the item list, since one podcast entry expands into any number of
     * tracks.
     */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];
    public Type type = Type.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistStore does not write this, so a loaded playlist starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The screen that shows this playlist. */
    public String fullClassName;
    /**
     * The part of fullClassName after its last dot, set by build: "a.b.MainActivity" gives
     * "MainActivity".
     */
    public String simpleClassName;

    /**
     * Kept as passed in; build and fromJson each hand over a list of their own.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex does no range check, so readers go through
     * isValidIndex or getItem.
     */
    private int currentIndex = -1;
    /** The play order in shuffle mode: positions to item indexes. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Makes the next shuffles differ from the earlier ones. */
    public static void resetShuffle() {
        // Only shuffles drawn afterwards use the new seed; orders already built are kept until
        // shuffle runs again or the list size changes.
        shuffleSeed = new Random().nextLong();
    }

    /** True when a track type of the arrays is a podcast feed with a file to fetch. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, and entries with an empty file are skipped, so a podcast
        // type alone is not enough.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match by isSameItem, so with duplicates the earliest index wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compares uri exactly; a null argument matches nothing and gives -1.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same id and the same tracks in the same order. */
    public boolean contentEquals(Object object) {
        // The ids must match first; then the sizes and each pair of items in list order are
        // compared, while the shuffle order and the other fields are ignored.
        if (!(object instanceof Playlist) || !isSamePlaylist((Playlist) object)) {
            return false;
        }
        Playlist other = (Playlist) object;
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when both play their tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size() || other.shuffleMode != shuffleMode) {
            return false;
        }
        // Sequential lists only need equal size and mode; shuffled ones compare the stored order
        // arrays as they stand, without building them first.
        return shuffleMode == ShuffleMode.SEQUENTIAL || Arrays.equals(order, other.order);
    }

    /** Draws a new play order from the shared seed, starting with the current track. */
    public void shuffle() {
        // A Fisher-Yates pass driven by a Random seeded with shuffleSeed, so the same seed and
        // size always give the same permutation.
        int size = items.size();
        order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        Random random = new Random(shuffleSeed);
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // In shuffle mode the current track is swapped to the front so that it plays first: size
        // 3, drawn order [2, 0, 1] and current 0 at position 1 give [0, 2, 1]. A position of 0, or
        // -1 when there is no current track, leaves the order as drawn.
        int position = positionOf(currentIndex);
        if (position > 0) {
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Moves to the next track and returns its index. A completed track is repeated in ONE_TRACK
     * mode; past the last track the list starts again, except after a completion with repeat OFF,
     * where it returns -1 and the current index stays.
     */
    public int next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK repeats only after a completion; a MANUAL next advances as usual.
        if (mode == AdvanceMode.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track positionOf gives -1, so the first position plays: 3 tracks and
        // current -1 give position 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Example, sequential with 3 tracks and current 2: position 3 is past the end, so
            // COMPLETION with repeat OFF returns -1 and keeps 2, while MANUAL, or ALL_TRACKS,
            // wraps to index 0.
            if (mode == AdvanceMode.COMPLETION && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        // Maps the play position back to a list index, through order when shuffling.
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Moves to the track before the current one, from the first to the last, and returns it. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // From the first position, or with no current track (-1 gives -2), it wraps to the last
        // position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A missing order, or one whose length no longer matches the list, is discarded and drawn
        // again, so callers of positionOf and indexAt may reshuffle as a side effect.
        if (order == null || order.length != items.size()) {
            order = null;
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        // Without shuffling a track's position is its index; an invalid index gives -1 in both
        // modes.
        if (!isValidIndex(index) || !isShuffled()) {
            return isValidIndex(index) ? index : -1;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // position must lie within 0 to size-1; next and previous wrap it before calling.
        return isShuffled() ? order[position] : position;
    }

    private static String[] concat(String[] first, String[] second) {
        // Arrays.copyOf pads the tail with nulls, which the arraycopy then overwrites with the
        // second array.
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private static String at(String[] values, int index) {
        // Missing entries read as "", so the title, description and type arrays may be shorter
        // than files.
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Builds a playlist from source arrays: files, titles, descriptions and track types. A
     * podcast feed entry becomes the episodes of the feed, fetched over HTTP; every other entry is
     * one track.
     */
    public static class PlaylistBuilder {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String title = "";
        public String author = "";
        public String link = "";
        public String description = "";
        public String imageUrl = "";
        public String folder = "";
        public String extra = "";
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];
        public Type type = Type.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String activityClassName;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * state and connection are volatile because cancel can run on another thread while
         * addTracks fetches.
         */
        private volatile State state = State.PENDING;
        /**
         * Set only while addFeed fetches, so that cancel can disconnect the fetch under way.
         */
        private volatile HttpURLConnection connection;
        /**
         * Once a feed fails, build returns null for the rest of this builder's life; nothing
         * resets it.
         */
        private boolean failed;

        /**
         * context is not used; id stays null, so the result matches no playlist through
         * isSamePlaylist.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracksFromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] newFiles = resources.getStringArray(filesResId);
            String[] newTitles = resources.getStringArray(titlesResId);
            String[] newDescriptions = resources.getStringArray(descriptionsResId);
            String[] newTypes = resources.getStringArray(trackTypesResId);
            // Every entry becomes a single track here, podcast ones included: no feed is fetched
            // and state is left as it is.
            for (int i = 0; i < newFiles.length; i++) {
                addTrack(newFiles[i], at(newTitles, i), at(newDescriptions, i), AudioItem.TrackType.fromWord(at(newTypes, i)));
            }
            keepSources(newFiles, newTitles, newDescriptions, newTypes);
            return this;
        }

        /** Adds the entries, fetching each podcast feed; stops early once cancelled. */
        public PlaylistBuilder addTracks(String[] newFiles, String[] newTitles, String[] newDescriptions,
                String[] newTypes) {
            // Only PENDING moves to RUNNING, so a builder cancelled before this adds no tracks and
            // stays CANCELLED.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < newFiles.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromWord(at(newTypes, i));
                if (type == AudioItem.TrackType.PODCAST) {
                    try {
                        addFeed(newFiles[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // A failed feed does not stop the loop; the remaining entries are still
                        // added, but build will return null.
                        failed = true;
                    }
                } else {
                    addTrack(newFiles[i], at(newTitles, i), at(newDescriptions, i), type);
                }
            }
            // The source arrays are kept whole, also when the loop stopped early because of a
            // cancel.
            keepSources(newFiles, newTitles, newDescriptions, newTypes);
            return this;
        }

        private void keepSources(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTypes) {
            // Appends to the arrays from earlier calls; concat builds new arrays, so a playlist
            // built earlier keeps its own.
            files = concat(files, newFiles);
            titles = concat(titles, newTitles);
            descriptions = concat(descriptions, newDescriptions);
            trackTypes = concat(trackTypes, newTypes);
        }

        private void addTrack(String file, String trackTitle, String trackDescription, AudioItem.TrackType type) {
            AudioItem item = new AudioItem(file, trackTitle, type);
            item.description = trackDescription;
            items.add(item);
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the response is awaited, so a cancel during the connect or the read
            // can reach it.
            connection = http;
            try {
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 answer counts as a failed feed, like a read or parse error.
                    throw new IOException(feedUrl + ": HTTP " + http.getResponseCode());
                }
                InputStream in = http.getInputStream();
                try {
                    parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel finds nothing left to close.
                connection = null;
                http.disconnect();
            }
        }

        /** Reads an RSS feed: the channel's fields, and one remote track for each enclosure. */
        void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<>();
            // episode is non-null only between an item's start and end tags, which is how tags
            // inside items are told apart from channel tags.
            AudioItem episode = null;
            boolean inImage = false;
            String channelAuthor = "";
            String channelTitle = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                    event = parser.next()) {
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(parser.getName())) {
                        // An item without an enclosure url is dropped.
                        if (episode != null && episode.uri.length() > 0) {
                            episodes.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(parser.getName())) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // When the parser reports a prefix, the tag is compared as prefix:name, for
                // example itunes:duration.
                String tag = parser.getPrefix() != null ? parser.getPrefix() + ":" + parser.getName() : parser.getName();
                if ("item".equals(tag)) {
                    episode = new AudioItem("", "", AudioItem.TrackType.REMOTE);
                } else if ("enclosure".equals(tag) && episode != null) {
                    episode.uri = attribute(parser, "url");
                } else if ("itunes:image".equals(tag) && episode == null) {
                    // Only a channel-level itunes:image sets the artwork; one inside an item is
                    // ignored.
                    imageUrl = attribute(parser, "href");
                } else if ("image".equals(tag)) {
                    // Inside the channel's image element only url is read, so its title and link
                    // do not overwrite the channel's.
                    inImage = true;
                } else if (episode != null) {
                    if ("title".equals(tag)) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // which the loop's next() then steps past.
                        episode.title = parser.nextText().trim();
                    } else if ("description".equals(tag)) {
                        episode.description = parser.nextText().trim();
                    } else if ("pubDate".equals(tag)) {
                        episode.pubDate = parser.nextText().trim();
                    } else if ("itunes:duration".equals(tag)) {
                        episode.duration = parseDuration(parser.nextText().trim());
                    } else if ("itunes:author".equals(tag)) {
                        episode.artist = parser.nextText().trim();
                    }
                } else if (inImage) {
                    if ("url".equals(tag)) {
                        imageUrl = parser.nextText().trim();
                    }
                } else if ("title".equals(tag)) {
                    // Outside items and the image element, title is the channel title; it replaces
                    // the builder's title only if non-empty, after the loop.
                    channelTitle = parser.nextText().trim();
                } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                    channelAuthor = parser.nextText().trim();
                } else if ("link".equals(tag)) {
                    link = parser.nextText().trim();
                } else if ("description".equals(tag)) {
                    description = parser.nextText().trim();
                }
            }
            // Applied after the whole feed, so the channel values win even when they come after
            // the items.
            if (channelTitle.length() > 0) {
                title = channelTitle;
            }
            if (channelAuthor.length() > 0) {
                author = channelAuthor;
            }
            // Episodes are appended only here, after parsing, so a cancelled parse still adds the
            // ones read so far; the channel author fills in a blank artist, and the playlist title
            // becomes the album.
            for (AudioItem item : episodes) {
                if (item.artist.length() == 0) {
                    item.artist = author;
                }
                item.album = title;
                items.add(item);
            }
        }

        private static String attribute(XmlPullParser parser, String name) {
            String value = parser.getAttributeValue(null, name);
            return value != null ? value.trim() : "";
        }

        /** "1:02:03", "2:03" or "123" to seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            // Each colon part shifts the total by 60: "1:02:03" gives (1*60+2)*60+3 = 3723 and
            // "2:03" gives 123; an empty string or any non-number part gives 0.
            int seconds = 0;
            for (String part : text.split(":")) {
                try {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }

        /** Stops the expansion, also a fetch that is under way. */
        public void cancel() {
            // state is set first, so the loops in addTracks and parseFeed stop at their next
            // check.
            state = State.CANCELLED;
            // Read once into a local because addFeed clears the field when its fetch ends.
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            // failed takes precedence over everything, including a cancel.
            if (failed) {
                return null;
            }
            // A builder that only used addTracksFromResources stays PENDING; a cancelled one stays
            // CANCELLED but still builds.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            // The items are copied, so tracks added after build do not change this playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.link = link;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.folder = folder;
            playlist.extra = extra;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.type = type;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.fullClassName = activityClassName;
            if (activityClassName != null) {
                playlist.simpleClassName = activityClassName.substring(activityClassName.lastIndexOf('.') + 1);
            }
            return playlist;
        }
    }

    /**
     * Writes a playlist as JSON to a file in the app's files folder, with the time it was saved,
     * and reads it back.
     */
    public static class PlaylistStore {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile so that another thread can set CANCELLED; load checks it between
         * reads, and save checks it before starting.
         */
        public volatile State state = State.PENDING;
        /** When the file read was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws java.io.FileNotFoundException; a file that is not a
         * playlist leaves the store failed.
         */
        public void load(Context context, String filename) throws IOException {
            // Overwrites any earlier state, CANCELLED included, so a cancel set before load has no
            // effect.
            state = State.RUNNING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // The whole file is collected before decoding, so multi-byte UTF-8 characters
                // split across buffer reads come out whole.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                // A cancel during the read leaves timestamp and playlist as they were, with the
                // state CANCELLED.
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        /** The playlist that load read. */
        public Playlist createPlaylist(Context context) {
            // Null until a load finishes, unless the store was built with a playlist; context is
            // not used.
            return playlist;
        }

        /** Writes the playlist with the time now; a cancelled store writes nothing. */
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            String text;
            try {
                timestamp = System.currentTimeMillis();
                text = new JSONObject().put("timestamp", timestamp).put("playlist", toJson(playlist)).toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            File file = new File(context.getFilesDir(), filename);
            // The text goes to a .tmp file and is renamed over filename only after it is fully
            // written and closed, so a failed write leaves the earlier file in place.
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                state = State.FAILED;
                throw new IOException("Unable to write " + file);
            }
            state = State.FINISHED;
        }

        public boolean hasError() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // org.json drops keys whose value is null, so a null fullClassName or simpleClassName
            // is simply absent and fromJson reads it back as null. The shuffle order is not
            // written; a loaded shuffled playlist draws one from the current shuffleSeed on first
            // use.
            JSONObject json = new JSONObject()
                    .put("id", playlist.id).put("title", playlist.title).put("author", playlist.author)
                    .put("link", playlist.link).put("description", playlist.description)
                    .put("imageUrl", playlist.imageUrl).put("folder", playlist.folder).put("extra", playlist.extra)
                    .put("type", playlist.type.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("fullClassName", playlist.fullClassName).put("simpleClassName", playlist.simpleClassName)
                    .put("currentIndex", playlist.currentIndex)
                    .put("files", new JSONArray(Arrays.asList(playlist.files)))
                    .put("titles", new JSONArray(Arrays.asList(playlist.titles)))
                    .put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
                    .put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("pubDate", item.pubDate).put("duration", item.duration)
                        .put("trackType", item.trackType.name()));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Required keys use get* and fail the load with JSONException; optional ones use opt*
            // and default to "" or 0.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("uri"), entry.getString("title"),
                        AudioItem.TrackType.valueOf(entry.getString("trackType")));
                item.description = entry.optString("description");
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                item.pubDate = entry.optString("pubDate");
                item.duration = entry.optInt("duration");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.getString("id");
            playlist.title = json.optString("title");
            playlist.author = json.optString("author");
            playlist.link = json.optString("link");
            playlist.description = json.optString("description");
            playlist.imageUrl = json.optString("imageUrl");
            playlist.folder = json.optString("folder");
            playlist.extra = json.optString("extra");
            playlist.type = Type.valueOf(json.getString("type"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.fullClassName = json.optString("fullClassName", null);
            playlist.simpleClassName = json.optString("simpleClassName", null);
            // A file without currentIndex loads with no current track.
            playlist.currentIndex = json.optInt("currentIndex", -1);
            playlist.files = strings(json.getJSONArray("files"));
            playlist.titles = strings(json.getJSONArray("titles"));
            playlist.descriptions = strings(json.getJSONArray("descriptions"));
            playlist.trackTypes = strings(json.getJSONArray("trackTypes"));
            return playlist;
        }

        private static String[] strings(JSONArray array) throws JSONException {
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.getString(i);
            }
            return result;
        }
    }
}
