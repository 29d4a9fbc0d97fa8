/*
 * Holds the tags read from an audio file; the constructor turns each null tag into an empty
 * string, so hasNoTitle and other readers never need a null check.
 */
package com.garvaro;

/**
 * Tags read from an audio file. No field is null.
 */
class AudioInfo {
    String title;
    String artist;
    String album;
    String year;
    String description;

    AudioInfo(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.description = "";
    }

    boolean hasNoTitle() {
        return title.length() == 0;
    }
}
