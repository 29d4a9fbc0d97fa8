package com.garvaro;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that read track information. The result reaches the callback on
 * the main thread.
 */
abstract class InfoLoader<P> extends AsyncTask<P, Void, Object> {

    /**
     * Receives what a loader found: server stats for a live stream or the tags of a file.
     */
    interface Callback {
        void trackStatsFetched(TrackStats stats);

        void infoFetched(AudioInfo info);
    }

    final Callback callback;

    InfoLoader(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            // Assumes the result is an AudioInfo or null; a subclass that returns TrackStats must
            // override this method.
            callback.infoFetched((AudioInfo) result);
        }
    }

    /**
     * Reads the tags from a retriever whose data source is set, then releases it.
     */
    static AudioInfo readTags(MediaMetadataRetriever retriever) {
        // Any tag the file lacks comes back as null from extractMetadata.
        try {
            return new AudioInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            // Release runs even when reading a tag throws. An exception here is swallowed so it
            // cannot replace the result or the first exception.
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }
}
