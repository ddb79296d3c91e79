package com.galrivio.aldowaysri;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, and
 * answers SAVED, CANCELLED when no map is registered, or ERROR. It is started as a foreground
 * service, so it goes foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.galrivio.aldowaysri.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Shows the cache services' silent notification, as a started foreground service must. */
    static void goForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setOnlyAlertOnce(true)
                .build());
    }

    static void broadcast(Context context, Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Writes the map to the file in the app's files folder. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        goForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                write(this, filename, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        broadcast(this, new Intent("com.galrivio.aldowaysri.AudioCacheSaver.broadcast." + result)
                .putExtra(EXTRA_FILENAME, filename));
    }
}
