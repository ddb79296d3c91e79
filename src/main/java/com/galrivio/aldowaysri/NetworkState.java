package com.galrivio.aldowaysri;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device's connectivity and storage, as the system reports them. It answers for the
 * application whose context it was given last, and answers "no network" before that.
 */
public final class NetworkState {

    private static Context context;

    private NetworkState() {
    }

    public static void init(Context anyContext) {
        context = anyContext.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** A network is connected. */
    public static boolean isAvailable() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /** A connected network that reaches the internet. */
    public static boolean hasFullInternet() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && !network.isRoaming();
    }

    /** A connected Wi-Fi or Ethernet network, where downloads cost nothing. */
    public static boolean hasWiFi() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected()
                && (network.getType() == ConnectivityManager.TYPE_WIFI || network.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /** External storage, where the cache folder is, can be read and written. */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cache entries whose files are gone from storage are dropped: only storage that is there is checked. */
    public static boolean isAutoDeleteEnabled() {
        return isStorageReady();
    }

    /** Queued downloads start again by themselves on Wi-Fi. */
    public static boolean isAutoQueueEnabled() {
        return hasWiFi();
    }
}
