package com.garvaro;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file by URL; the result is null when the file cannot be read.
 */
class RemoteInfoLoader extends InfoLoader<String> {

    RemoteInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The overload with a headers map is used for network URLs. The map is empty.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (Exception e) {
            return null;
        }
    }
}
