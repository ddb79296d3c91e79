package com.galrivio.aldowaysri;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's items by track uri, the most recently used last. Downloaded files are kept
 * in a cache folder in the app's external storage; past its capacity the least recently used item
 * is dropped and its file deleted.
 */
public class AudioCacheMap {

    /** Tells whether the file of a dropped item could be deleted. */
    public interface FileDeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /** A map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public FileDeleteListener deleteListener;
    public AudioCacheController.AudioCacheStatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /** The item of the uri; CacheItem.empty() when there is none. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        return getCacheItem(key).cached;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getCacheItem(key).status;
    }

    public synchronized String getFileName(String key) {
        return getCacheItem(key).fileName;
    }

    /** Where the file of the uri is or will be; empty before a download. */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getPath() : "";
    }

    /** A path in the cache folder for the uri's file, with the uri's extension. */
    public String createTempPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        return new File(getCacheDirectory(), String.format("%08x%s", uri.hashCode(), extension)).getPath();
    }

    public synchronized void setTempPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    public synchronized int getProgress(String key) {
        return getCacheItem(key).progress;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setFileFlag(String key, boolean fileExists) {
        item(key).cached = fileExists;
    }

    /** Sets the status; a change is told to the status listener. */
    public void setStatus(String key, CacheItem.CacheState status) {
        AudioCacheController.AudioCacheStatusListener listener;
        synchronized (this) {
            CacheItem item = item(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Takes the other map's items that this one lacks, and those that changed later than its own. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem own = items.get(entry.getKey());
                if (own == null || own.modified < entry.getValue().modified) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        trim();
    }

    /** The item of the uri, made when missing; it counts as changed now. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        item.modified = System.currentTimeMillis();
        return item;
    }

    /** Drops the least recently used items past the capacity, and deletes their files. */
    private synchronized void trim() {
        for (Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator(); items.size() > capacity; ) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            File file = new File(getCacheDirectory(), entry.getValue().fileName);
            eldest.remove();
            if (entry.getValue().fileName.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /** Writes the items as JSON. */
    public void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
                            .put("cached", item.cached).put("fileName", item.fileName)
                            .put("progress", item.progress).put("modified", item.modified));
                }
            }
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a map that write wrote; anything else is an IOException. */
    public static AudioCacheMap read(InputStream in, int capacity, FileDeleteListener deleteListener)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(capacity, deleteListener);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.status = CacheItem.CacheState.valueOf(entry.getString("status"));
                item.cached = entry.getBoolean("cached");
                item.fileName = entry.getString("fileName");
                item.progress = entry.getInt("progress");
                item.modified = entry.getLong("modified");
                map.items.put(entry.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file", e);
        }
        return map;
    }
}
