package com.garvaro;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;

/**
 * The second audio screen. It loads track info through the Audio243371$16..$19 helpers and
 * remembers the last stream whose info page could not be used.
 */
public class Audio243371 extends Audio243363 {

    // url of the last stream whose info page gave no stats
    volatile String lastHtml;

    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio243371_activity_title);
    }

    static void access$3300(Audio243371 activity, AudioItem item, TrackStats stats) {
        activity.showTrackInfo(item, stats);
    }

    static void access$5100(Audio243371 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void access$5300(Audio243371 activity) {
        activity.pendingTrackItem = null;
    }

    static void access$5500(Audio243371 activity) {
        activity.trackInfoLoader = null;
    }

    /*
     * Starts loading the info of the pending track when the progress dialog (3) shows
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        final AudioItem item = pendingTrackItem;
        if (id != 3 || item == null) {
            super.onPrepareDialog(id, dialog);
            return;
        }

        if (item.streamType.isLive()) {
            if (lastHtml != null && lastHtml.equals(item.url)) {
                // this stream gave nothing last time: show the item's own info
                handler.post(new Audio243371$18(this, item));
            } else {
                TrackInfoLoader loader = new TrackInfoLoader(new Audio243371$16(this, item)) {

                    @Override
                    protected void onPostExecute(Object result) {
                        super.onPostExecute(result);
                        if (result == null) {
                            // no stats: show the item's own info, as for a stream that gave none before
                            new Audio243371$18(Audio243371.this, item).run();
                        }
                    }
                };
                trackInfoLoader = loader;
                loader.execute(new String[]{item.url});
            }
            return;
        }

        InfoLoader.Callback callback = new InfoLoader.Callback() {

            @Override
            public void trackStatsFetched(TrackStats stats) {
            }

            @Override
            public void infoFetched(final AudioInfo info) {
                if (info != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            new Audio243371$17(Audio243371.this, item).onDetails(info);
                        }
                    });
                } else {
                    trackInfoLoader = null;
                    pendingTrackItem = null;
                    handler.post(new Audio243371$19(Audio243371.this));
                }
            }
        };

        if (item.isAsset()) {
            AssetInfoLoader loader = new AssetInfoLoader(callback);
            trackInfoLoader = loader;
            // asset tracks live in the playlist's folder
            String folder = playlist.folder;
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            try {
                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
                trackInfoLoader = null;
                pendingTrackItem = null;
                handler.post(new Audio243371$19(this));
            }
        } else {
            RemoteInfoLoader loader = new RemoteInfoLoader(callback);
            trackInfoLoader = loader;
            loader.execute(new String[]{item.url});
        }
    }
}
