package com.galrivio.aldowaysri;

/**
 * How an episode plays by default: streamed from its server, or downloaded first and played from
 * the download. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
