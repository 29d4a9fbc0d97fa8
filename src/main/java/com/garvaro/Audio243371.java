package com.garvaro;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.io.IOException;

/**
 * The second audio screen. It loads track info through its nested callbacks and remembers the
 * last stream whose info page could not be used.
 */
public class Audio243371 extends Audio243363 {

    // url of the last stream whose info page gave no stats
    volatile String lastBadStreamUrl;

    /**
     * The activity is built on the main thread, so runnables posted here run there and may touch
     * dialogs.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio243371_activity_title);
    }

    /**
     * Track info callback that hands results for one item back to this activity.
     */
    private final class StreamStatsCallback implements TrackInfoLoader.TrackCallback {

        private final AudioItem item;

        StreamStatsCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackStats stats) {
            showTrackInfo(item, stats);
        }

        @Override
        public void onResult(String url, int code) {
            // Only a page without stats or a server that could not be read stores the returned url
            // in lastBadStreamUrl; other codes leave it unchanged.
            if (code == TrackInfoFetcher.NO_STATS || code == TrackInfoFetcher.UNREADABLE)
                lastBadStreamUrl = url;
        }
    }

    /**
     * Fills the track info fields for one item from fetched details, then replaces the loading
     * dialog with the track info dialog.
     */
    private final class ItemDetailsCallback implements DetailsCallback {

        private final AudioItem item;

        ItemDetailsCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onDetails(AudioInfo info) {
            removeDialog(DIALOG_LOAD_TRACK_INFO);
            // With no pending item, onPrepareDialog starts no further load for this track.
            pendingTrackItem = null;
            trackInfoTitle = item.title;
            // Missing details leave artist, album and year empty rather than holding values from an
            // earlier track.
            if (info != null) {
                trackInfoArtist = info.artist;
                trackInfoAlbum = info.album;
                trackInfoYear = info.year;
            } else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
            }
            // Always cleared here because this path has no value to show in it.
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            // A new track's info always opens at the top.
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            trackInfoLoader = null;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the track info dialog with only the item's own title and description, and every
     * fetched field left empty.
     */
    private final class ItemInfoShower implements Runnable {

        private final AudioItem item;

        ItemInfoShower(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            // without details, the details callback shows just the item's own fields
            new ItemDetailsCallback(item).onDetails(null);
        }
    }

    /**
     * Closes the loading dialog and shows a long toast saying the track info could not be fetched.
     */
    private final class InfoErrorShower implements Runnable {

        @Override
        public void run() {
            removeDialog(DIALOG_LOAD_TRACK_INFO);
            Toast.makeText(Audio243371.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Starts loading the info of the pending track when the loading dialog shows
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Read once into a final local, which the anonymous callbacks below capture.
        final AudioItem item = pendingTrackItem;
        // Only the loading dialog with a pending track starts a load; any other dialog is prepared
        // as usual.
        if (id != DIALOG_LOAD_TRACK_INFO || item == null) {
            super.onPrepareDialog(id, dialog);
            return;
        }

        if (item.streamType.isLive()) {
            // Compared with the URL stored by StreamStatsCallback, so a stream that gave no stats
            // is not fetched again.
            if (lastBadStreamUrl != null && lastBadStreamUrl.equals(item.url)) {
                // this stream gave nothing last time: show the item's own info
                handler.post(new ItemInfoShower(item));
            } else {
                TrackInfoLoader loader = new TrackInfoLoader(new StreamStatsCallback(item)) {

                    @Override
                    protected void onPostExecute(Object result) {
                        // The base handling runs first, then the fallback for a null result.
                        super.onPostExecute(result);
                        if (result == null) {
                            // no stats: show the item's own info, as for a stream that gave none before
                            new ItemInfoShower(item).run();
                        }
                    }
                };
                trackInfoLoader = loader;
                loader.execute(new String[]{item.url});
            }
            // Live streams never reach the file loaders below.
            return;
        }

        // Shared by the asset and remote loaders below.
        InfoLoader.Callback callback = new InfoLoader.Callback() {

            @Override
            public void trackStatsFetched(TrackStats stats) {
            }

            @Override
            public void infoFetched(final AudioInfo info) {
                // Dialog changes go through the handler, never straight from the callback.
                if (info != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            new ItemDetailsCallback(item).onDetails(info);
                        }
                    });
                } else {
                    // Cleared at once, so reopening the loading dialog does not start a load for
                    // this item.
                    trackInfoLoader = null;
                    pendingTrackItem = null;
                    handler.post(new InfoErrorShower());
                }
            }
        };

        if (item.isAsset()) {
            AssetInfoLoader loader = new AssetInfoLoader(callback);
            trackInfoLoader = loader;
            // asset tracks live in the playlist's folder
            String folder = playlist.folder;
            // Folder "music" and url "a.mp3" give "music/a.mp3"; a null or empty folder leaves the
            // url as it is.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            try {
                // openFd fails before the loader runs, so that failure is handled here rather than
                // in the callback.
                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
                trackInfoLoader = null;
                pendingTrackItem = null;
                handler.post(new InfoErrorShower());
            }
        } else {
            RemoteInfoLoader loader = new RemoteInfoLoader(callback);
            trackInfoLoader = loader;
            loader.execute(new String[]{item.url});
        }
    }
}
