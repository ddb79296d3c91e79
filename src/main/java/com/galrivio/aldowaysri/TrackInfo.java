package com.galrivio.aldowaysri;

/**
 * What a Shoutcast server's stats page, 7.html, tells of its live stream.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    /** 1 while the stream is on the air, 0 when it is off. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The "no information" marker, compared by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the body of a stats page: current listeners, status, peak listeners, max listeners,
     * unique listeners, bitrate and the song title, separated by commas. Null when it is not one.
     */
    static TrackInfo parse(String html) {
        String[] fields = html.replaceAll("(?s)<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
