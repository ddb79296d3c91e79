/*
 * Holds the audio cache map of the current cache file and runs its downloads, deletions, loads and
 * saves by starting worker services: FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Callers reach it through the bound methods or through start intents handled
 * in onStartCommand. The outcome of each job comes back as a local broadcast to one of four
 * receivers registered in onCreate. Those receivers update the map, the pendingDownloads set and
 * the activeDownloads counter, and send AudioCache broadcasts of their own. Status changes stamp
 * lastChangeTime and completed saves stamp lastSaveTime, and saveIfChanged compares the two. A
 * static registry keyed by file name publishes maps before the saver is started with only a name.
 */
package com.galrivio.aldowaysri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Keeps the audio cache map of the current file and coordinates downloads,
// saving and loading of audio cache files.
public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * The size argument given to every AudioCacheMap this service creates: in the field
     * initializer, in switchCurrentFile when no map is registered for a name, and in onCreate.
     */
    static int defaultCacheSize() { return 1024; }

    // Reports the result of deleting a cached file.
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        // Turns the map's delete result into a DELETED broadcast of uri and path, or, on failure,
        // into an ERROR broadcast that carries the uri and a formatted message naming the path.
        @Override
        public void onDeleted(final String uri, final String path, boolean success)
        {
            if (success)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    // cacheMap is the in-memory cache map for the current filename.
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    // pendingDownloads holds the URIs whose downloads are in progress.
    private Set<String> pendingDownloads;
    /**
     * currentFileName names the file whose data is in cacheMap. savingFileName and loadingFileName
     * hold the single save and the single load being tracked, with "" meaning idle; onCreate
     * resets both to "". Results whose name does not match are ignored, and a repeated request for
     * the same name is dropped. A non-empty pendingFileName is loaded once the tracked save ends.
     */
    private String currentFileName = "", pendingFileName = "", savingFileName, loadingFileName;
    /**
     * Both stamps start at 0, so hasPendingChanges stays false until a status change or a load
     * sets lastChangeTime. lastSaveTime moves only when a tracked save reports SAVED.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * Each receiver is created and registered once in onCreate, guarded by its null check, and is
     * unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener; statusBroadcastListener calls it after its own broadcast, and only
     * when the listener is non-null.
     */
    private AudioCacheController.AudioCacheStatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts foreground notifications posted for downloads. Each showForegroundNotification call
     * adds one, and each tracked download that ends takes one away, with the count clamped at 0.
     * Example: two downloads start, giving 2; the first DOWNLOADED makes it 1 and the service
     * stays in the foreground; the second makes it 0, so saveIfChanged runs and
     * stopForeground(true) removes the notification.
     */
    private int activeDownloads;
    /**
     * Set in onCreate. Every broadcast this service sends and every receiver it registers goes
     * through this manager, so all the traffic stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives any single service instance. It is created lazily by registerCacheMap
     * and is null until the first registration, which findCacheMap treats as "not found".
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Every call reuses the same notification id, so repeated downloads replace one foreground
     * notification instead of stacking new ones. The counter still goes up by one per call.
     */
    private void showForegroundNotification(Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static entry point for callers that may not hold the instance. With the instance, it saves
     * directly if changed. Otherwise it starts the service with SAVE_CACHE and ONLY_IF_CHANGED, so
     * onStartCommand saves only when hasPendingChanges is true. A freshly started instance has
     * both stamps at 0, so in that case nothing is saved.
     */
    static void requestSave(Context context, AudioCacheService service)
    {
        if (service != null)
            service.saveIfChanged();
        else // The service instance is not available. Send a request to start the
        { // service so that it would handle the request.
            Intent intent = new Intent("com.galrivio.aldowaysri.AudioCache.action.SAVE_CACHE",
                null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.galrivio.aldowaysri.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Empty or null names are ignored. A null map removes the name's entry, and a non-null map
     * replaces any earlier entry. Example: registering "a" twice keeps only the second map;
     * registering "a" with null drops it.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (cacheMap != null)
            cacheMaps.put(filename, cacheMap);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Persists a "notfound_" + filename flag in this service's private preferences. apply() writes
     * asynchronously. isMarkedNotFound reads the flag back and loadAndMerge then skips that name.
     * Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null)
            return;
        ed.putBoolean("notfound_" + filename, true);
        ed.apply();
    }

    /**
     * The map is registered under the name before the saver starts, because the saver is given
     * only the name. savingFileName is set before the start so a second request for the same name
     * is dropped until the saver's result clears it. A request for a different name replaces
     * savingFileName, after which results for the earlier name no longer match.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;
        if ((cacheMap == null) || filename.equals(savingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCacheMap(filename, cacheMap);

        intent.putExtra("com.galrivio.aldowaysri.extra.FILENAME", filename);

        savingFileName = filename;

        // Started as a foreground service; on newer Android versions the started service must then
        // call startForeground within the platform's time limit.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * When no map is registered for the name, a fresh map is created, registered and a load is
     * started; the previous in-memory map is no longer held here and is not merged. When a map is
     * registered, it is bound to this service's listeners and adopted, first merging the current
     * map into it if loadIfNotFound is true. currentFileName is updated in both cases.
     */
    private void switchCurrentFile(String filename, boolean loadIfNotFound)
    {
        AudioCacheMap cacheMap = findCacheMap(filename);

        if (cacheMap == null)
        {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            this.cacheMap.statusListener = statusBroadcastListener;
            registerCacheMap(filename, this.cacheMap);
            loadCacheFile(filename);
        }
        else
        {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusBroadcastListener;
            if (loadIfNotFound)
            {
                // Skips the merge when both references are the same map, so a map is never merged
                // into itself.
                if ((this.cacheMap != null) && (cacheMap != this.cacheMap))
                    cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFileName = filename;
    }

    /**
     * Returns false for an empty name or when no flag was ever written, so unknown files are
     * treated as loadable.
     */
    private static boolean isMarkedNotFound(Context context, String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return false;
        return prefs.getBoolean("notfound_" + filename, false);
    }

    /**
     * Returns null for a null or empty name and before any map has been registered.
     */
    public static AudioCacheMap findCacheMap(String filename)
    {
        return (filename == null) || (filename.length() <= 0) || (cacheMaps == null)
            ? null
            : cacheMaps.get(filename);
    }

    /**
     * Handles the five FileDownloader broadcasts. isCurrentFilename compares the broadcast's cache
     * file name, which startDownload set to currentFileName when the download began, with the
     * current name. After a file switch, a download from the old file no longer matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.galrivio.aldowaysri.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFilename = (filename != null) && filename.equals(currentFileName);

            if ("com.galrivio.aldowaysri.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0))
                    return;

                // DOWNLOADING for another cache file is ignored unless the current map already has
                // the uri.
                if (!isCurrentFilename && !cacheMap.containsItem(uri))
                    return;

                String path = intent.getStringExtra("com.galrivio.aldowaysri.extra.TO_PATH");

                cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                // Adds the uri here too, so a download begun outside startDownload becomes
                // tracked. Since pendingDownloads is a set, adding it twice is harmless.
                addPendingDownload(uri);

                broadcastDownloading(uri, path);
            }
            if ("com.galrivio.aldowaysri.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0))
                    return;

                // The map is updated only for the current file or for a uri the current map
                // already knows.
                if (isCurrentFilename || cacheMap.containsItem(uri))
                {
                    String path = intent.getStringExtra("com.galrivio.aldowaysri.extra.TO_PATH");

                    // The file flag is set before the status, so the status broadcast goes out
                    // after the item is marked as having its file.
                    cacheMap.setFileFlag(uri, true);
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra("com.galrivio.aldowaysri.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrivio.aldowaysri.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            // A cancelled PendingIntent means its target is gone; the exception is
                            // dropped and the rest of the bookkeeping still runs.
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ex) {}
                        }
                    }

                    // Computed before the uri is removed below, because after removal
                    // isPendingDownload would return false.
                    boolean isPending = isCurrentFilename || isPendingDownload(uri);

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);

                        // An empty set is replaced by null. isPendingDownload treats null as
                        // empty, and addPendingDownload recreates the set.
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(uri, path);

                    // Only downloads tracked as pending, or belonging to the current file, count
                    // down, and the count is clamped at 0. Reaching 0 saves any unsaved changes
                    // and leaves the foreground.
                    if (isPending)
                    {
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged(); // Save changes if there was previously unsaved activity
                            stopForeground(true);
                        }
                    }
                }

                // The file was downloaded for a cache file that is different from
                // the current one. Update that one.
                if (!isCurrentFilename)
                {
                    // Hands the result to AudioCacheUpdater with all original extras plus the
                    // cache file name, KEY and PATH, so another file's cache records the download.
                    // Its SAVED, CANCELLED or ERROR broadcast later reaches
                    // AudioCacheUpdaterReceiver, which ends the pending entry. This runs even when
                    // the current map also held the uri.
                    String path = intent.getStringExtra("com.galrivio.aldowaysri.extra.TO_PATH");
                    if ((filename != null) && !filename.isEmpty() &&
                        (uri != null) && !uri.isEmpty() &&
                        (path != null) && !path.isEmpty())
                    {
                        Intent serviceIntent = new Intent("com.galrivio.aldowaysri.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            serviceIntent.putExtras(intent.getExtras());
                        serviceIntent.putExtra("com.galrivio.aldowaysri.extra.AUDIO_CACHE_FILENAME", filename);
                        serviceIntent.putExtra("com.galrivio.aldowaysri.extra.KEY", uri);
                        serviceIntent.putExtra("com.galrivio.aldowaysri.extra.PATH", path);

                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            }
            else if ("com.galrivio.aldowaysri.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Updates the shared download notification with the last path segment as its text.
                // Example: "/data/cache/song.mp3" gives "song.mp3"; with no '/' the last '\\' is
                // used, and with neither the whole path is shown. The byte counts are narrowed to
                // int for setProgress, so values above Integer.MAX_VALUE wrap.
                final String uri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0))
                    return;

                if (isCurrentFilename || cacheMap.containsItem(uri))
                {
                    long progress = intent.getLongExtra("com.galrivio.aldowaysri.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.galrivio.aldowaysri.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.galrivio.aldowaysri.extra.TO_PATH");
                    String fileName = "";
                    if (path != null)
                    {
                        int s = path.lastIndexOf('/');
                        if (s < 0)
                            s = path.lastIndexOf('\\');
                        fileName = (s >= 0) ? path.substring(s + 1) : path;
                    }
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    // Posting with the foreground notification's id updates that notification in
                    // place. Because the builder is shared, this content text stays until it is
                    // set again.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.galrivio.aldowaysri.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0))
                    return;

                // The status is changed only for items the current map tracks. The counter is
                // handled separately below, based on whether the download was pending.
                if (isCurrentFilename || cacheMap.containsItem(uri))
                    cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                if (isCurrentFilename || isPendingDownload(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged(); // Save changes if there was previously unsaved activity
                        stopForeground(true);
                    }
                }
            }
            else if ("com.galrivio.aldowaysri.FileDownloader.broadcast.ERROR".equals(action))
            {
                // A non-empty downloader message is rebroadcast in the FILE extra of an AudioCache
                // ERROR. Without one, broadcastError sends an empty FILE. The pending and counter
                // cleanup below follows the same rules as for CANCELLED.
                String uri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0))
                    return;

                if (isCurrentFilename || cacheMap.containsItem(uri))
                {
                    cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.galrivio.aldowaysri.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.galrivio.aldowaysri.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.galrivio.aldowaysri.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                }

                if (isCurrentFilename || isPendingDownload(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged(); // Save changes if there was previously unsaved activity
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of AudioCacheUpdater jobs started for downloads that belonged to
     * another cache file. Only uris still in pendingDownloads affect the counter. SAVED still
     * reports DOWNLOADED for an untracked uri, while CANCELLED and ERROR for untracked uris are
     * ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galrivio.aldowaysri.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("com.galrivio.aldowaysri.extra.KEY");
                if ((uri == null) || (uri.length() <= 0))
                    return;

                String path = intent.getStringExtra("com.galrivio.aldowaysri.extra.PATH");

                // Autoplay is triggered here because the DOWNLOADED branch for another file only
                // forwards the extras to the updater.
                if (intent.getBooleanExtra("com.galrivio.aldowaysri.extra.AUTOPLAY", false))
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrivio.aldowaysri.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                    {
                        try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ex) {}
                    }
                }

                if (isPendingDownload(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(uri, path);

                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged(); // Save changes if there was previously unsaved activity
                        stopForeground(true);
                    }
                }
                else
                    broadcastDownloaded(uri, path);
            }
            else if ("com.galrivio.aldowaysri.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.galrivio.aldowaysri.extra.KEY");
                if ((uri == null) || (uri.length() <= 0))
                    return;

                // The item lives in another file's map, so there is no status to change here; only
                // tracked uris need their pending entry and counter released.
                if (!isPendingDownload(uri))
                    return;

                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(uri);

                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                --activeDownloads;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfChanged(); // Save changes if there was previously unsaved activity
                    stopForeground(true);
                }
            }
            else if ("com.galrivio.aldowaysri.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.galrivio.aldowaysri.extra.KEY");
                if ((uri == null) || (uri.length() <= 0))
                    return;

                if (!isPendingDownload(uri))
                    return;

                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(uri);

                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                --activeDownloads;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveIfChanged(); // Save changes if there was previously unsaved activity
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Reacts only to results for the save being tracked. On SAVED, CANCELLED or ERROR it clears
     * savingFileName and, if a file name is pending, starts that load. Only SAVED moves
     * lastSaveTime, so after a cancel or error hasPendingChanges stays true and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galrivio.aldowaysri.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.galrivio.aldowaysri.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName))
                {
                    // Any status change stamped after this time makes hasPendingChanges true
                    // again.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        // Loaded only after the save finishes, so the load and the save are never
                        // tracked at the same time for this hand-off.
                        loadCacheFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.galrivio.aldowaysri.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.galrivio.aldowaysri.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);

                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        loadCacheFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.galrivio.aldowaysri.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.galrivio.aldowaysri.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName))
                {
                    broadcastError();

                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        loadCacheFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
       }
    }

    /**
     * Receives AudioCacheLoader results. Loads flagged MERGE_AND_DELETE come from loadAndMerge and
     * are told apart by that extra rather than by loadingFileName. A plain LOADED is acted on only
     * for the current file; a load finishing for any other name is ignored and leaves
     * loadingFileName set.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galrivio.aldowaysri.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.galrivio.aldowaysri.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0))
                {
                    if (intent.getBooleanExtra("com.galrivio.aldowaysri.extra.MERGE_AND_DELETE", false))
                    {
                       // This filename was loaded for the purpose of merging only and then deleted
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFileName))
                        {
                            AudioCacheMap loadedMap = findCacheMap(filename);
                            if (loadedMap != null)
                            {
                                // Merge cacheMap into loadedMap and make it the current map,
                                // then delete the loaded cache file and mark it as not found
                                // so that it is not loaded again
                                if (loadedMap != null)
                                {
                                    // The loaded map takes over both listeners so its later status
                                    // changes and deletions are reported by this service.
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = statusBroadcastListener;

                                    if ((loadedMap != cacheMap) && (cacheMap != null))
                                        loadedMap.mergeFrom(cacheMap);

                                    cacheMap = loadedMap;
                                    // Registered under the current name, so the next save of the
                                    // current file writes the merged data. registerCacheMap
                                    // ignores the call when there is no current file name.
                                    registerCacheMap(currentFileName, cacheMap);
                                }

                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The delete runs on FileDeleteTask, and its result is
                                // not used.
                                File file = getFileStreamPath(filename);
                                String deletePath = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onDeleted(boolean success) {}
                                    })
                                        .execute(deletePath);
                                }
                                // Marking the name and dropping it from the registry stops
                                // loadAndMerge and findCacheMap from finding it again.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                                    cacheMaps.remove(filename);
                                // Stamping the change makes hasPendingChanges true, so the merged
                                // map is saved on the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                                return;
                            }
                        }
                    }
                    else
                    {
                        if (filename.equals(currentFileName))
                        {
                            // switchCurrentFile looks up the map registered for the name. If one
                            // is found, the current map is merged into it and it is adopted. If
                            // none is found, a fresh map is made, and its loadCacheFile call
                            // returns at once because loadingFileName still equals the name.
                            switchCurrentFile(filename, true);

                            if (filename.equals(pendingFileName))
                                pendingFileName = "";

                            // Stamped so the freshly loaded and merged data counts as unsaved and
                            // is written back by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.galrivio.aldowaysri.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.galrivio.aldowaysri.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
            }
            else if ("com.galrivio.aldowaysri.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.galrivio.aldowaysri.extra.FILENAME");
                if (intent.getBooleanExtra("com.galrivio.aldowaysri.extra.MERGE_AND_DELETE", false))
                {
                    // A merge-only load that found nothing is marked so loadAndMerge never asks
                    // for it again. A merge-only ERROR below is not marked, so that name can be
                    // retried.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if ((filename != null) && filename.equals(loadingFileName))
                {
                    broadcastError();

                    loadingFileName = "";
                }
            }
            else if ("com.galrivio.aldowaysri.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.galrivio.aldowaysri.extra.FILENAME");
                if (intent.getBooleanExtra("com.galrivio.aldowaysri.extra.MERGE_AND_DELETE", false))
                    return;

                if ((filename != null) && filename.equals(loadingFileName))
                {
                    broadcastError();

                    loadingFileName = "";
                }
            }
       }
    }

    // Records the change time and broadcasts every status change of a cache item.
    private AudioCacheController.AudioCacheStatusListener statusBroadcastListener = new AudioCacheController.AudioCacheStatusListener()
    {
        // Stamps the change time before anything else, then sends STATUS_CHANGE with the status
        // name and the key in the FILE extra, and forwards the change to statusListener.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.galrivio.aldowaysri.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galrivio.aldowaysri.extra.STATUS", status.name());
            intent.putExtra("com.galrivio.aldowaysri.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * This accessor and the ones below delegate to the current map and fall back to a neutral
     * value (empty item, false, NONE, -1 or "") when onDestroy has cleared the map.
     */
    public final CacheItem getCacheItem(String key)
    {
        return (cacheMap != null) ? cacheMap.getCacheItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key)
    {
        return (cacheMap != null) && cacheMap.containsItem(key);
    }

    public final boolean isDownloaded(String key)
    {
        return (cacheMap != null) && cacheMap.isDownloaded(key);
    }

    @Override
    public final CacheItem.CacheState getStatus(String key)
    {
        return (cacheMap != null) ? cacheMap.getStatus(key) : CacheItem.CacheState.NONE;
    }

    public final String getFilePath(String key)
    {
        return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
    }

    // The path of a file name in the cache folder.
    public final String getCacheFilePath(String fileName)
    {
        // With no map, getCacheDirectory returns "", and java.io.File then resolves the name
        // against the system default directory.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public final String getFileName(String key)
    {
        return (cacheMap != null) ? cacheMap.getFileName(key) : "";
    }

    // Loads the given cache file so that it is merged into the current cache map and then deleted.
    public final void loadAndMerge(String filename)
    {
        // filename must be non-null, since its length is read first. Names already marked not
        // found and the current file are skipped. loadingFileName is not set, so this load can run
        // alongside a normal load; its results carry MERGE_AND_DELETE.
        if ((filename.length() <= 0) || isMarkedNotFound(AudioCacheService.this, filename) ||
            filename.equals(currentFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.galrivio.aldowaysri.extra.FILENAME", filename);
        intent.putExtra("com.galrivio.aldowaysri.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    // Makes the given file the current cache file, saving the previous one first.
    public final void setCurrentFile(String filename)
    {
        // Cases: if the name equals the current one, nothing happens. If a current file exists,
        // its map is registered and saved, and then the new file is adopted without merging. If
        // there is no current file yet, the new file's map takes in the data gathered so far. If
        // the map was cleared by onDestroy, the switch happens without merging. Example: current
        // "a", then "b": a's map is saved under "a", and b's registered map is adopted or a fresh
        // one is loaded.
        if (filename.length() <= 0)
            return;

        if (cacheMap != null)
        {
            if (filename.equals(currentFileName)) // No change; no action is required.
                return;
            if ((currentFileName != null) && (currentFileName.length() > 0))
                saveCurrent(); // Save the current cache data before switching
            else // There was no current file yet. Merge the in-memory data into the new file's map.
            {
                switchCurrentFile(filename, true);
                return;
            }
        }
        switchCurrentFile(filename, false);
    }

    // Registers and saves the current cache map.
    private void saveCurrent()
    {
        // Registering first keeps the outgoing map reachable under its own name for the saver,
        // even though cacheMap is replaced right after by switchCurrentFile.
        registerCacheMap(currentFileName, cacheMap);
        saveFile(currentFileName);
    }

    private void saveFile(String filename)
    {
        startSaver(filename, cacheMap);
    }

    final void loadCacheFile(String filename)
    {
        // A repeat request for the name already loading is dropped. A different name replaces
        // loadingFileName, so only the latest load's CANCELLED, FILE_NOT_FOUND and ERROR results
        // are reported.
        if ((filename == null) || (filename.length() <= 0) || filename.equals(loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.galrivio.aldowaysri.extra.FILENAME", filename);

        loadingFileName = filename;

        startService(intent);

        // Once the load for the pending name has been started, that name no longer needs to wait
        // for the save.
        if (filename.equals(pendingFileName))
            pendingFileName = "";
    }

    private boolean hasPendingChanges()
    {
        // Strictly greater than. Example: a change at 1000 and a save at 1200 give false; a new
        // change at 1300 gives true. With both at 0 it is false.
        return (lastChangeTime > lastSaveTime);
    }
    /**
     * Saves the current map under currentFileName. startSaver ignores an empty name and a save
     * already in flight for the same name, so calls with no current file or repeated calls start
     * nothing.
     */
    private void saveIfChanged()
    {
        if (hasPendingChanges())
        {
            long time = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * These setters change the current map and do nothing once onDestroy has cleared it. Status
     * changes reach statusBroadcastListener through the map.
     */
    public final void setStatus(String key, CacheItem.CacheState status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public final int getProgress(String key)
    {
        return (cacheMap != null) ? cacheMap.getProgress(key) : -1;
    }

    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status)
    {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(key, progress, status);
    }

    // Marks the uri as having a download in progress.
    private void addPendingDownload(String uri)
    {
        // The set is created lazily; null stands for "no downloads pending".
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    // Whether a download of the uri is in progress.
    final boolean isPendingDownload(String uri)
    {
        return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
    }

    /**
     * A plain download: cached copies are reused and no PendingIntent is sent for autoplay.
     */
    public final boolean download(String uri, boolean autoplay)
    {
        return startDownload(uri, false, autoplay, null);
    }

    // overwrite will force the download to be redone even if file is already downloaded.
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Returns true: a download already in progress counts as success even before the arguments
        // are checked. It also returns true when the file is already cached or when a new download
        // is started. It returns false when there is no map, the uri is empty, or the network is
        // unavailable.
        if (isPendingDownload(uri)) // Download is already in progress
            return true;

        if ((cacheMap == null) || (uri == null) || (uri.length() <= 0))
            return false;

        // If already downloaded, then report it and return
        if (!overwrite && cacheMap.isDownloaded(uri))
        {
            // The downloaded flag alone is not enough; if the recorded file is missing, the code
            // falls through and downloads it again.
            String path = cacheMap.getFilePath(uri);
            File file = new File(path);
            if (file.exists())
            {
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }
        if (NetworkState.isAvailable())
        {
            // Set to QUEUED before the downloader starts, because cancelDownload only acts on
            // QUEUED or DOWNLOADING items.
            cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

            new File(cacheMap.getCacheDirectory()).mkdirs(); // Ensure that cache directory exists

            String to = cacheMap.createTempPath(uri);

            cacheMap.setTempPath(uri, to);

            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI", uri);
            intent.putExtra("com.galrivio.aldowaysri.extra.TO_PATH", cacheMap.getFilePath(uri));
            intent.putExtra("com.galrivio.aldowaysri.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.galrivio.aldowaysri.extra.AUTOPLAY", autoplay);
            // Records which cache file the download belongs to. FileDownloaderReceiver compares it
            // with currentFileName when results arrive.
            intent.putExtra("com.galrivio.aldowaysri.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.galrivio.aldowaysri.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.galrivio.aldowaysri.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("com.galrivio.aldowaysri.extra.OVERWRITE", false);

            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.galrivio.aldowaysri.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

            // Each download started increments activeDownloads. The receivers decrement it when a
            // pending download ends.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            // Local broadcasts are delivered later on the main thread, so adding the uri to
            // pendingDownloads right after startService still precedes the downloader's result
            // broadcasts.
            startService(intent);

            addPendingDownload(uri);

            return true;
        }
        return false;
    }

    public final void cancelDownload(String uri)
    {
        // pendingDownloads is cleared upon receiving the CANCELLED broadcast from FileDownloader.
        if ((cacheMap == null) || (uri == null) || (uri.length() <= 0))
            return;

        // Only queued or running downloads are cancelled; any other state is left alone.
        CacheItem.CacheState state = cacheMap.getStatus(uri);
        if ((state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING))
            return;

        final Intent intent = new Intent("com.galrivio.aldowaysri.FileDownloader.action.CANCEL",
            null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI", uri);
        intent.putExtra("com.galrivio.aldowaysri.extra.TIMESTAMP", System.currentTimeMillis());
        // Carries the current file name so the CANCELLED broadcast can be matched in
        // FileDownloaderReceiver.
        intent.putExtra("com.galrivio.aldowaysri.extra.AUDIO_CACHE_FILENAME", currentFileName);

        startService(intent);
    }

    public final boolean deleteCache(final String uri)
    {
        // Returns false when nothing is downloaded for the uri. Otherwise it returns true before
        // an asynchronous delete has finished, so a failure shows up only as an ERROR broadcast.
        if ((cacheMap == null) || (uri == null) || (uri.length() <= 0) || !cacheMap.isDownloaded(uri))
            return false;

        final String path = cacheMap.getFilePath(uri);
        if ((path != null) && (path.length() > 0)) // The cache object is left untouched if path is empty or null
        {
            File file = new File(path);
            if (file.exists())
            {
                // The callback reads the service's map at the time it runs. On success it clears
                // the file flag, sets the item back to READY and broadcasts DELETED; on failure it
                // broadcasts ERROR with a formatted message.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                {
                    @Override
                    public void onDeleted(boolean success)
                    {
                        if (success)
                        {
                            cacheMap.setFileFlag(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                            broadcastDeleted(uri, path);
                        }
                        else
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            }
            else // File does not exist. Only update the cache entry.
            {
                // The item stays in the map, now without a file, and becomes READY, the same as
                // after a successful delete, but no DELETED broadcast is sent.
                cacheMap.setFileFlag(uri, false);
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    public final void setFileFlag(String key, boolean fileExists)
    {
        if (cacheMap != null)
            cacheMap.setFileFlag(key, fileExists);
    }

    public final String getCacheDirectory()
    {
        return (cacheMap != null) ? cacheMap.getCacheDirectory() : "";
    }

    /**
     * All broadcast helpers below add CATEGORY_DEFAULT and send through localBroadcastManager, so
     * only receivers registered in-process with that category receive them.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.aldowaysri.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.aldowaysri.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.aldowaysri.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrivio.aldowaysri.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a download request answered from a cached file that already exists, with the uri and
     * its local path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.aldowaysri.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrivio.aldowaysri.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.aldowaysri.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrivio.aldowaysri.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.aldowaysri.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.aldowaysri.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when no message is
     * available.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.aldowaysri.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.aldowaysri.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError but with both an ERROR_MESSAGE and the FILE it concerns, so
     * receivers can tell the two forms apart by the extra.
     */
    final void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.aldowaysri.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.aldowaysri.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.galrivio.aldowaysri.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.aldowaysri.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.aldowaysri.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrivio.aldowaysri.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.aldowaysri.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.aldowaysri.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and shared by the foreground notification and the progress updates, so content
     * text set by one stays in the other. It uses the "audio_cache" channel that onCreate creates
     * on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(android.app.Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                ;
        }
        return notificationBuilder;
    }
// Service methods
    @Override
    public void onCreate()
    {
        // The broadcast manager is set first because the status listener and all receivers use it.
        // The notification channel is created before any download can post a foreground
        // notification.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map only when it is null or the shared EMPTY map, then attaches the status
        // listener so changes are broadcast.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

        cacheMap.statusListener = statusBroadcastListener;

        // Start listening for download broadcasts
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrivio.aldowaysri.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galrivio.aldowaysri.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galrivio.aldowaysri.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galrivio.aldowaysri.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galrivio.aldowaysri.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // Start listening for the results of the AudioCacheSaver task.
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrivio.aldowaysri.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galrivio.aldowaysri.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galrivio.aldowaysri.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Both tracked names start as "" so the receivers' equals checks work from the
                // first result.
                savingFileName = "";
            }
        }
        // Start listening for the results of the AudioCacheLoader task.
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrivio.aldowaysri.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galrivio.aldowaysri.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galrivio.aldowaysri.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galrivio.aldowaysri.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // Start listening for the results of the AudioCacheUpdater task.
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrivio.aldowaysri.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galrivio.aldowaysri.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galrivio.aldowaysri.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so results of the save started below no longer reach
        // this instance. The map may stay in the static registry, so its listeners are detached to
        // stop it calling into the destroyed service.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action. START only brings the service up. SAVE_CACHE and LOAD_CACHE
        // fall back to currentFileName when no name is given, and ONLY_IF_CHANGED makes the save
        // depend on hasPendingChanges. SET_ITEM does nothing. DOWNLOAD and DELETE pass the uri to
        // startDownload or deleteCache. START_NOT_STICKY means the system does not restart the
        // service after killing it.
        String action = intent.getAction();

        if (action.equals("com.galrivio.aldowaysri.AudioCache.action.START"))
        {
            // no-op
        }
        else if (action.equals("com.galrivio.aldowaysri.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.galrivio.aldowaysri.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
                filename = currentFileName;
            if (intent.getBooleanExtra("com.galrivio.aldowaysri.extra.ONLY_IF_CHANGED", false))
            {
                if (hasPendingChanges())
                    saveFile(filename);
            }
            else
                saveFile(filename);
        }
        else if (action.equals("com.galrivio.aldowaysri.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.galrivio.aldowaysri.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
                filename = currentFileName;
            loadCacheFile(filename);
        }
        else if (action.equals("com.galrivio.aldowaysri.AudioCache.action.SET_ITEM"))
            ;
        else if (action.equals("com.galrivio.aldowaysri.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.galrivio.aldowaysri.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galrivio.aldowaysri.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrivio.aldowaysri.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.galrivio.aldowaysri.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.galrivio.aldowaysri.extra.FROM_URI");
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this instance, through which clients
        // reach the public methods.
        return new ServiceBinder<AudioCacheService>(this);
    }
}
