package com.garvaro;

/**
 * A TrackInfoFetcher that reports failures with a code: UNREADABLE (-1) when the server could
 * not be read, NO_STATS (-3) when its page held no stats.
 */
class TrackInfoLoader extends TrackInfoFetcher {

    interface TrackCallback {
        void onTrackInfo(TrackStats stats);

        void onResult(String url, int code);
    }

    private final TrackCallback trackCallback;

    TrackInfoLoader(TrackCallback callback) {
        // Results go to trackCallback through the override below, not to the stats callback.
        super(null);
        trackCallback = callback;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (trackCallback == null) {
            return;
        }
        // Stats go to onTrackInfo. Otherwise onResult gets the URL and the code set by
        // doInBackground.
        if (result != null) {
            trackCallback.onTrackInfo((TrackStats) result);
        } else {
            trackCallback.onResult(streamUrl, resultCode);
        }
    }
}
