package com.garvaro;

/**
 * Receives the tags of a file track, or null when none could be read.
 */
interface DetailsCallback {
    /**
     * info may be null and must be checked before use.
     */
    void onDetails(AudioInfo info);
}
