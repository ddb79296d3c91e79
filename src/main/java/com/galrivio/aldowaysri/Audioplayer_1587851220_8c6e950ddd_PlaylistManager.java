/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome through local broadcasts. Requests arrive as intents: LOAD
 * reads a file through Playlist.PlaylistStore, EXPAND appends tracks from resource string arrays
 * with Playlist.PlaylistBuilder, and SAVE writes the current playlist. The playlist worked on is
 * held in a static field shared by all three actions, so EXPAND and SAVE act on whatever LOAD or
 * setCurrentPlaylist last stored. Each state change is kept both in memory and in shared
 * preferences, which lets the static query methods read the status without a service instance.
 * CANCEL is acted on in onStartCommand on the main thread rather than in the worker queue.
 */
package com.galrivio.aldowaysri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587851220_8c6e950ddd_PlaylistManager extends IntentService {

    /**
     * Preference key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String SAVED_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy write or read them on the
     * main thread while onHandleIntent uses them on the worker thread. The loader field is
     * replaced by each load and each save.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to preferences, so broadcastError can report it without a
     * preferences read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Broadcast messages.
     */
    private static final String ACTION_BROADCAST_ERROR = "com.galrivio.aldowaysri.Audioplayer_1587851220_8c6e950ddd.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.galrivio.aldowaysri.Audioplayer_1587851220_8c6e950ddd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.galrivio.aldowaysri.Audioplayer_1587851220_8c6e950ddd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.galrivio.aldowaysri.Audioplayer_1587851220_8c6e950ddd.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.galrivio.aldowaysri.Audioplayer_1587851220_8c6e950ddd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent actions handled by onHandleIntent; CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.galrivio.aldowaysri.Audioplayer_1587851220_8c6e950ddd.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galrivio.aldowaysri.Audioplayer_1587851220_8c6e950ddd.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galrivio.aldowaysri.Audioplayer_1587851220_8c6e950ddd.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galrivio.aldowaysri.Audioplayer_1587851220_8c6e950ddd.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so getNamePrefix does
     * not cover them.
     */
    private static final String EXTRA_STATUS = "com.galrivio.aldowaysri.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.galrivio.aldowaysri.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.galrivio.aldowaysri.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrivio.aldowaysri.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrivio.aldowaysri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrivio.aldowaysri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_PLAYLIST = "com.galrivio.aldowaysri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.galrivio.aldowaysri.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrivio.aldowaysri.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Shared preferences file holding the status; it is also the base that getNamePrefix extends
     * with a dot.
     */
    private static final String PREFERENCES_NAME = "com.galrivio.aldowaysri.Audioplayer_1587851220_8c6e950ddd.PlaylistManager";

    /**
     * The playlist that we have either last loaded or the one to use for expansion and/or saving
     */
    private static Playlist currentPlaylist;

    /**
     * Used to send the broadcast messages
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The string is passed to IntentService as the name of its worker thread.
     */
    public Audioplayer_1587851220_8c6e950ddd_PlaylistManager() {
        super("Audioplayer_1587851220_8c6e950ddd_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist; without the extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587851220_8c6e950ddd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file was read without error or cancellation and is fresh
     * enough; otherwise it returns null and leaves the reason in status. A cancelled or failed
     * load sets no status here, so status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if(loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.timestamp;
                    // Example: with a one-day limit and a file timestamp two days old, age exceeds
                    // the limit and the result is STALE. A timestamp in the future gives a
                    // negative age and is also STALE. A limit of 0 or less skips the check.
                    if(maxAgeInMillis > 0L && (age < 0L || age > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status of this playlist loader instance from the preferences name {@link #PREFERENCES_NAME }.
     *
     * @param contextWrapper Any instance that wraps a (application) context.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Defaults to UNKNOWN when the preferences are missing or no status was ever stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains(SAVED_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(SAVED_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix shared by the action and broadcast names of this manager.
     */
    public static String getNamePrefix() {
        return PREFERENCES_NAME + ".";
    }

    /**
     * Sets the playlist that this manager is currently using.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1587851220_8c6e950ddd_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING. An
     * IOException from the store ends the same way. Only a successful write sets SAVED and sends
     * PLAYLIST_SAVED. Each error path sends one error broadcast carrying the filename and no
     * playlist id.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean error;
        if(p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new store wraps the playlist for each save, replacing any loader left from a load,
            // so onDestroy and CANCEL act on this save.
            loader = new Playlist.PlaylistStore(p);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            } else {
                return;
            }
        } else {
            error = true;
        }
        if(error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the status in memory and then to preferences, so the static queries and this instance
     * stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(SAVED_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is on disk before the next step runs on the
     * worker thread.
     */
    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast error message with the info provided in the extras.
     *
     * @param filename Included as {@link #EXTRA_FILENAME}
     * @param playlistId Included as {@link #EXTRA_PLAYLIST_ID}
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause of the failure from the status name, for example ERROR_SAVING
        // or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist managed by this playlist manager.
     */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1587851220_8c6e950ddd_PlaylistManager.currentPlaylist;
    }

    /**
     * True if this manager is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True if this manager is loading or expanding a playlist
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True if this manager is saving or expanding a playlist
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any request is handled, since every broadcast method uses this manager;
        // IntentService calls onCreate before it delivers intents to onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running so the file write can complete; a pending or
        // running load is marked cancelled. The expander is cancelled in every case.
        if(status != PlaylistStatus.SAVING && loader != null) {
            if(loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }
        if(expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            // Status becomes LOADING before the filename is checked, so even a request with a
            // missing filename briefly reports loading.
            if (ACTION_LOAD.equals(action)) {

                // Load playlist
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by newLoadIntent carry 0 here, which disables the age check; an
                // intent without the extra gets a one-day limit.
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = null;
                    playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked before success, so a playlist loaded just before a
                    // CANCEL still counts as cancelled and is not published.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {

                        // Broadcast the successful loading
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is updated before sending, so receivers that
                            // call getCurrentPlaylist see the loaded playlist.
                            Audioplayer_1587851220_8c6e950ddd_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {

                        // Broadcast the unsuccessful loading
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Expand current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist, so a LOAD or setCurrentPlaylist has
                // to come first; without one the request ends in ERROR_EXPANDING with no ids.
                Playlist playlist = Audioplayer_1587851220_8c6e950ddd_PlaylistManager.currentPlaylist;
                if(playlist != null) {
                    String playlistId = playlist.id;
                    // Each of the four extras must name a string array resource. The arrays are
                    // read in order and passed together to addTracks, so they are treated as
                    // parallel lists.
                    int currentFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int currentTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int currentDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int currentTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A missing filename
                    // (null) still passes this test, and savePlaylist then ends in ERROR_SAVING.
                    boolean savePlaylist = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST, false);
                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrived before this request began stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder receives the playlist's id, title, folder, activity
                            // class, files, description and extra before the tracks are added, so
                            // the expanded playlist keeps everything from the original.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] currentFiles = resources.getStringArray(currentFilesResId);
                                String[] currentTitles = resources.getStringArray(currentTitlesResId);
                                String[] currentDescriptions = resources.getStringArray(currentDescriptionsResId);
                                String[] currentTrackTypes = resources.getStringArray(currentTrackTypesResId);
                                expander.title = playlist.title;
                                expander.folder = playlist.folder;
                                expander.activityClassName = playlist.fullClassName;
                                expander.files = playlist.files;
                                expander.description = playlist.description;
                                expander.extra = playlist.extra;
                                expandedPlaylist = expander.addTracks(currentFiles, currentTitles, currentDescriptions, currentTrackTypes).build();
                            }
                        }
                    }

                    // A null expander means expansion never started, which leads to
                    // ERROR_EXPANDING below; a cancelled expander wins even if build returned a
                    // playlist.
                    if (expander == null || !expander.isCancelled()) {

                        if (expandedPlaylist != null) {

                            // Mark the expansion as successful
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before the broadcast and
                            // before any save.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Broadcast the successful expansion
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the static one, so a later SAVE
                                // or EXPAND works on the expanded version.
                                Audioplayer_1587851220_8c6e950ddd_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Save expanded playlist if requested
                            if (savePlaylist) {
                                // Saving follows a successful expansion, so the status moves from
                                // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {

                            // Broadcast the unsuccessful expansion
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {

                        // Expansion cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Save current playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is held statically; with none held, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audioplayer_1587851220_8c6e950ddd_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it waits behind queued
     * requests. That lets CANCEL set the flag, mark the loader and cancel the expander while
     * onHandleIntent is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent then does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
