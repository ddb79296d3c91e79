/*
 * Runs on the IntentService worker, one intent at a time: it reads the track, its asset folder and
 * the sound type from the extras, then picks the shared Alarms, Notifications or Ringtones
 * directory for that type. It then creates a media store row and an output stream for the copy.
 * From API 29 the row is inserted first and the stream is opened on its uri; before that, a file
 * is opened in the public directory and the row points at that file. The bytes are copied, the row
 * becomes the default sound of that type, and a local broadcast reports RINGTONE_SET or ERROR.
 */
package com.galrivio.aldowaysri;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared folder of its sound type, adds it to the media store and makes it
 * the device's ringtone, notification sound or alarm. It answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extras and both answer actions are named under this prefix; the error message extra is
     * the one name outside it.
     */
    private static final String PREFIX = "com.galrivio.aldowaysri.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Built before the work so that both answers carry the type; on failure only the action is
        // swapped.
        Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            // The file name is whatever follows the last slash, so "audio/tone.mp3" gives
            // "tone.mp3"; a uri with no slash is kept whole, since -1 + 1 is 0.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three RingtoneManager types exactly one flag is true; any other type value
            // leaves all three false and still uses the Ringtones folder.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= 29) {
                // Shared storage takes new files through the media store.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null row leaves the stream null too, and the check below turns that into an
                // IOException.
                out = sound != null ? getContentResolver().openOutputStream(sound) : null;
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(folderName), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                // The path decides whether the row goes into the internal or the external audio
                // table.
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (sound == null || out == null) {
                throw new IOException(getString(R.string.unable_to_read_file));
            }
            // The try closes the source and the finally closes the target, whether or not the copy
            // fails.
            try (InputStream in = open(item, folder)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            // Reached only after the whole copy, so a failed read never becomes the default sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            // String.valueOf gives the text "null" when the exception carries no message.
            result.setAction(PREFIX + "ERROR").putExtra("com.galrivio.aldowaysri.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Sent after either outcome; a local broadcast stays inside the app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's bytes: an asset in the folder, a file on a server, or a file on the device. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "sounds" and uri "tone.mp3" the asset opened is "sounds/tone.mp3"; a
            // null or empty folder opens the uri from the asset root.
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }
}
