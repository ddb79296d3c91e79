package com.galrivio.aldowaysri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the stats of a live stream from its Shoutcast server's page 7.html.
 */
public class TrackInfoFetcher extends TrackInfoTask<String, TrackInfo> {

    /** The page could be read, but is not a stats page. */
    static final int ERROR_NOT_STATS = -1;
    /** The server could not be reached. */
    static final int ERROR_UNREACHABLE = -2;
    /** The server answered with an error page. */
    static final int ERROR_HTTP = -3;

    /** Hears the stats, or the page that was read instead, with the error. */
    public interface LoadCallback {
        void onTrackInfoLoaded(TrackInfo info);

        void onTrackInfoError(String html, int error);
    }

    private final LoadCallback callback;
    private String html;
    private int error;

    public TrackInfoFetcher(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... streams) {
        HttpURLConnection http = null;
        try {
            URL stream = new URL(streams[0]);
            http = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            // The servers show the stats to browsers only.
            http.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = http.getResponseCode();
            html = read(code < 400 ? http.getInputStream() : http.getErrorStream());
            if (code != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return null;
            }
            TrackInfo info = TrackInfo.parse(html);
            error = info == null ? ERROR_NOT_STATS : 0;
            return info;
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            callback.onTrackInfoLoaded(info);
        } else {
            callback.onTrackInfoError(html, error);
        }
    }
}
