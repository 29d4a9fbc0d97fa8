package com.garvaro;

/**
 * Listener counts and current song of a Shoutcast server, as its /7.html page gives them.
 */
class TrackStats {
    /**
     * Its fields are writable and it is shared, so writing to it changes every "no stats" holder.
     */
    private static final TrackStats EMPTY = new TrackStats();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts as "", so getDetails returns null only if null is assigned.
     */
    String songTitle = "";

    /** @return the shared instance that stands for "no stats" */
    static TrackStats empty() {
        return EMPTY;
    }

    /** @return the current song title, "" when none */
    String getDetails() {
        return songTitle;
    }
}
