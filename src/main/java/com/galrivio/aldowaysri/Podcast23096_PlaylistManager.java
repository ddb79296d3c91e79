/*
 * Runs playlist load, expand, save and cancel requests as a background IntentService and reports
 * each outcome through local broadcasts. onHandleIntent picks a branch by intent action. Loading
 * reads a stored playlist through Playlist.PlaylistStore and rejects it when it is older than the
 * requested maximum age. Expanding rebuilds the current playlist with tracks from string-array
 * resources through Playlist.PlaylistBuilder, and saving writes the current playlist through a
 * store. Each status change goes through setStatus, which also persists the status name so the
 * static isLoading, isExpanding and isSavingOrExpanding checks can read it from other components,
 * while the loaded or expanded playlist lives in a static field shared across the process.
 */
package com.galrivio.aldowaysri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast23096_PlaylistManager extends IntentService {
  /**
   * Key of the shared-preferences entry that holds the current status name; setStatus writes under
   * it and readStatus reads it from the same preference file.
   */
  private static final String STATUS = "STATUS";

  /**
   * Request actions, result broadcasts and extra names that carry requests into onHandleIntent and
   * results back to receivers; senders and receivers must use these exact strings.
   */
  private static final String

    ACTION_LOAD   = "com.galrivio.aldowaysri.Podcast23096.PlaylistManager.action.LOAD",
    ACTION_CANCEL = "com.galrivio.aldowaysri.Podcast23096.PlaylistManager.action.CANCEL",
    ACTION_EXPAND = "com.galrivio.aldowaysri.Podcast23096.PlaylistManager.action.EXPAND",
    ACTION_SAVE   = "com.galrivio.aldowaysri.Podcast23096.PlaylistManager.action.SAVE",

    BROADCAST_PLAYLIST_LOADED     =
      "com.galrivio.aldowaysri.Podcast23096.PlaylistManager.broadcast.PLAYLIST_LOADED",

    BROADCAST_PLAYLIST_NOT_LOADED =
      "com.galrivio.aldowaysri.Podcast23096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",

    BROADCAST_PLAYLIST_SAVED =
      "com.galrivio.aldowaysri.Podcast23096.PlaylistManager.broadcast.PLAYLIST_SAVED",

    BROADCAST_PLAYLIST_EXPANDED =
      "com.galrivio.aldowaysri.Podcast23096.PlaylistManager.broadcast.PLAYLIST_EXPANDED",

    BROADCAST_ERROR               =
      "com.galrivio.aldowaysri.Podcast23096.PlaylistManager.broadcast.ERROR",

    EXTRA_FILENAME                = "com.galrivio.aldowaysri.PlaylistManager.extra.FILENAME",
    EXTRA_MAX_AGE_MILLISECS       =
      "com.galrivio.aldowaysri.PlaylistManager.extra.MAX_AGE_MILLISECS",

    EXTRA_FILES_RES_ID            =
      "com.galrivio.aldowaysri.PlaylistManager.extra.FILES_RES_ID",

    EXTRA_TITLES_RES_ID           =
      "com.galrivio.aldowaysri.PlaylistManager.extra.TITLES_RES_ID",

    EXTRA_DESCRIPTIONS_RES_ID     =
      "com.galrivio.aldowaysri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",

    EXTRA_TRACK_TYPES_RES_ID      =
      "com.galrivio.aldowaysri.PlaylistManager.extra.TRACK_TYPES_RES_ID",

    EXTRA_SAVE_AFTER_EXPANDING    =
      "com.galrivio.aldowaysri.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

    EXTRA_STATUS                  =
      "com.galrivio.aldowaysri.PlaylistManager.extra.STATUS",

    EXTRA_PLAYLIST_ID             =
      "com.galrivio.aldowaysri.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * One day: 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, small enough to compute in int before
   * widening to long. It is the max age when a load intent carries no max-age extra.
   */
  private static final long DEFAULT_MAX_TIME_MILLISECS = 1 * 24 * 60 * 60 * 1000;

  /**
   * Static, so the playlist outlives a single request or service instance within the process; the
   * loaded and expanded broadcasts replace it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;

  /**
   * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
   * volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by a cancel request on the main thread and read by the worker; nothing in this class
   * clears it, so it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;

  /**
   * Each request replaces these on the worker thread, and onStartCommand and onDestroy reach them
   * from the main thread to cancel; they keep pointing at the last store or builder after a
   * request ends.
   */
  private volatile Playlist.PlaylistStore store;
  private volatile Playlist.PlaylistBuilder builder;

  private LocalBroadcastManager broadcastManager;

  public Podcast23096_PlaylistManager() {
    super ("Podcast23096_PlaylistManager");
  }

  /**
   * Builds a load request that accepts a stored playlist of any age, because loadPlaylist ignores
   * a max age of zero.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast23096_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);

    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Returns the stored playlist, or null when it is stale, missing, unreadable, cancelled or the
   * store reports an error. Missing and unreadable files set NOT_FOUND or ERROR_LOADING; a
   * cancelled or failed store returns null without changing the status.
   */
  private Playlist loadPlaylist(String filename, long maxTimeMilliSecs) {

    PlaylistStatus loadStatus;

    store = new Playlist.PlaylistStore();

    Playlist playlist = null;

    if (store != null) {
      try {
        // Taken before the load, so age is measured from when the request started. Example: a
        // store stamped 30 minutes earlier gives an age of 1,800,000 ms, well inside the one-day
        // default.
        long now = System.currentTimeMillis ();

        store.load(this, filename);

        if (!store.isCancelled() && !store.hasError()) {
          // A negative age, from a timestamp later than now, also counts as stale. Example: max
          // 86,400,000 with age 90,000,000 gives STALE and a null result.
          long ageMilliSecs = now - store.timestamp;

          // A maximum age of zero or less accepts a playlist of any age.
          if (maxTimeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxTimeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);

            return playlist;
          }

          playlist = store.createPlaylist(this);

          setStatus(PlaylistStatus.FRESH);

          // AudioService learns of the new playlist before onHandleIntent sends the loaded
          // broadcast.
          AudioService.onPlaylistLoaded (playlist);
        }

        return playlist;

      } catch (FileNotFoundException ex) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first for a
        // missing file to report NOT_FOUND rather than ERROR_LOADING.
        loadStatus = PlaylistStatus.NOT_FOUND;

      } catch (IOException e) {
        loadStatus = PlaylistStatus.ERROR_LOADING;
        e.printStackTrace();
      }

      setStatus(loadStatus);
    }

    return playlist;
  }

  /**
   * Returns UNKNOWN if no status was ever written. The stored string must name a PlaylistStatus
   * constant, or valueOf throws.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {

    PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;

    // This file name must match the one writeStatus uses, or reads see only UNKNOWN.
    SharedPreferences prefs
      = context.getSharedPreferences("com.galrivio.aldowaysri.Podcast23096.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains(STATUS)) {

        loadStatus =
          PlaylistStatus.valueOf (prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return loadStatus;
  }

  /**
   * Same string as the status preference file name, with a trailing dot.
   */
  public static String getPrefix() {
    return "com.galrivio.aldowaysri.Podcast23096.PlaylistManager.";
  }

  /**
   * Lets other code supply the playlist that later EXPAND and SAVE requests work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Writes the playlist to filename through a new store. A null playlist, a null or empty
   * filename, or an IOException ends in ERROR_SAVING and an error broadcast carrying the filename;
   * success ends in SAVED and a saved broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      store = new Playlist.PlaylistStore(playlist);

      if (store == null) {
        return;
      }

      try {
        store.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        broadcastPlaylistSaved(filename);

        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the in-memory field and the persisted copy read by the static checks in step.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    writeStatus(STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void writeStatus(String name, PlaylistStatus value) {

    SharedPreferences prefs = getSharedPreferences("com.galrivio.aldowaysri.Podcast23096.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(name, value.name());
        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name, so callers set the failure status first; filename and
   * playlist id are added only when not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus loadStatus = readStatus(context);

    return
      loadStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as loading, so a caller waiting on a load also waits out an expand.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus loadStatus = readStatus(context);

    return
      loadStatus == PlaylistStatus.LOADING ||
        loadStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus loadStatus = readStatus(context);

    return
      loadStatus == PlaylistStatus.SAVING ||
        loadStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Every broadcast helper depends on this, and the framework calls onCreate before any
    // onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // Don't try and cancel the store if playlist is being saved to storage.
    //
    if (status != PlaylistStatus.SAVING) {
      if (store != null) {
        if (store.isRunning() || store.isPending()) {
          store.state = Playlist.PlaylistStore.State.CANCELLED;
        }
      }
    }

    // The builder is cancelled whatever the status, unlike the store above.
    if (builder != null) {
      if (builder.isRunning() || builder.isPending()) {
        builder.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Without the extra the default is one day; createLoadIntent passes 0, which accepts any
        // age.
        final long maxAgeMilliSec
          = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_TIME_MILLISECS);

        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);

          // Any cancel flag wins over the result, including a builder left cancelled by an earlier
          // expand in this instance.
          if (cancelled || (store != null && store.isCancelled()) ||
            (builder != null && builder.isCancelled())) {

            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              // This also makes the loaded playlist the current one.
              broadcastPlaylistLoaded (filename, playlist);
            } else {
              // Broadcast a failed request and include the status.
              //
              Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
              // still LOADING when the store reported an error without throwing.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);

              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          // A null or empty filename is rejected before any store is created.
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        Playlist originalPlaylist;

        // Expanding needs a current playlist from an earlier load, expand or setCurrentPlaylist;
        // without one it fails and the error broadcast has no playlist id.
        if ((originalPlaylist = getCurrentPlaylist()) != null) {
          String originalPlaylistId = originalPlaylist.id;

          // Each id must name a string-array resource; an absent extra yields 0, which is not a
          // valid resource id, so getStringArray throws.
          final int filesArrayResId
            = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
          final int titlesArrayResId
            = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
          final int descriptionsArrayResId
            = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesArrayResId
            = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename
            = intent.getStringExtra (EXTRA_FILENAME);

          // A save after expanding needs both a non-empty filename and the flag; an empty filename
          // forces false, and a null one reaches savePlaylist, which rejects it.
          final boolean storeFullPlaylistAfterExpanding =
            ("".equals(filename) ?
              false :
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          // A cancel that arrived before building ends the request here, skipping the status
          // checks below.
          if (cancelled) {
            playlist = null;

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
          } else {
            if (originalPlaylist != null) {
              Resources res = getResources();

              if (res != null) {
                // The expanded playlist keeps the original id and title, and the lines below copy
                // the rest of its metadata.
                builder =
                  new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);

                if (builder != null)
                {
                  String[] files = res.getStringArray(filesArrayResId);
                  String[] titles = res.getStringArray(titlesArrayResId);
                  String[] descriptions = res.getStringArray(descriptionsArrayResId);
                  String[] trackTypes = res.getStringArray(trackTypesArrayResId);

                  builder.author = originalPlaylist.author;

                  builder.link = originalPlaylist.link;
                  builder.description = originalPlaylist.description;
                  builder.imageUrl = originalPlaylist.imageUrl;
                  builder.activityClassName = originalPlaylist.fullClassName;

                  playlist =
                    builder
                      .addTracks(files, titles, descriptions, trackTypes)
                      .build();
                }
              }
            }
          }

          // Reduces to: no builder, or a builder that was not cancelled during the build.
          if (builder == null || (builder != null && !builder.isCancelled())) {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);

              // Order: AudioService first, then the broadcast, which also makes the expanded
              // playlist current, then the optional save.
              AudioService.onPlaylistExpanded (playlist);

              broadcastPlaylistExpanded (playlist);

              // Save the expanded playlist if requested.
              //
              if (storeFullPlaylistAfterExpanding) {
                savePlaylist(playlist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, originalPlaylistId);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again itself; a missing current playlist or filename ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(
          getCurrentPlaylist(),
          intent.getStringExtra(EXTRA_FILENAME)
        );
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Stores the playlist as current before sending, so a receiver that calls getCurrentPlaylist
   * gets the new one.
   */
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    currentPlaylist = playlist;

    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    currentPlaylist = playlist;

    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches a request that
   * onHandleIntent is still working on instead of waiting behind it. The cancel intent is still
   * passed to super and later reaches onHandleIntent, where it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (store != null) {
          store.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if (builder != null) {
          builder.cancel();
        }

        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
