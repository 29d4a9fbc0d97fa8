package com.garvaro;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file; the result is null when the file cannot be read.
 */
class AssetInfoLoader extends InfoLoader<AssetFileDescriptor> {

    AssetInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; its offset and length mark the asset inside the app
        // package.
        AssetFileDescriptor afd = params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            // The descriptor is closed whether or not reading succeeded.
            try {
                afd.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }
}
