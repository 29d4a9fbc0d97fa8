/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. onHandleIntent
 * reads the request extras, records the URI and timestamp of the running download, and calls
 * downloadFile, which resolves the target file, holds a Wi-Fi lock and hands a ProgressListener to
 * DownloadUtils. Cancel requests are handled on the main thread in onStartCommand, which sets the
 * volatile cancelled flags that the worker reads. The listener's onProgress return value carries
 * that flag into DownloadUtils.
 */
package com.garvaro;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate, which runs before any command, so every send method depends on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced on the worker thread for each download and read on the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    volatile ProgressListener progressListener;

    /**
     * Set by a matching cancel request or by onDestroy, and checked on the worker after
     * downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * Together with sourceUri, identifies the running download so that onStartCommand can match
     * cancel requests against it; 0 means no timestamp was supplied.
     */
    private volatile long timestamp;
    private volatile String sourceUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            // When the target is a directory, the file name is guessed from the URL and the file
            // is placed inside that directory.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                file = new File(file, filename);
            }

            // With overwriting off and the file already present, nothing is downloaded and the
            // existing file is returned, so onHandleIntent still reports DOWNLOADED for it.
            if (overwriteExisting || !file.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = null;
                try {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                    if (wifiLock != null) {
                        // Because the lock is not reference counted, the single release in finally
                        // frees it however many times it was acquired.
                        wifiLock.setReferenceCounted(false);

                        // A failed acquire is only logged and the download continues without the
                        // lock; the isHeld check in finally avoids releasing a lock that was never
                        // taken.
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toFilePath = file.getAbsolutePath();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garvaro.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        // The request's extras are copied first, so the FROM_URI and the resolved
                        // absolute TO_PATH written next replace the request's own values.
                        broadcastIntent.putExtras(originalIntent.getExtras());
                    }
                    broadcastIntent.putExtra("com.garvaro.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.garvaro.extra.TO_PATH", toFilePath);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Each download gets a new listener holding a copy of the request intent, so
                    // cancel requests reach the current download.
                    progressListener = new ProgressListener(fromUri, new Intent(originalIntent));

                    DownloadUtils.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
                    return null;
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }

            return file;
        }

        return null;
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvaro.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent);
        }
        broadcastIntent.putExtra("com.garvaro.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvaro.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent);
        }
        broadcastIntent.putExtra("com.garvaro.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.garvaro.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.garvaro.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields before the download starts so that onStartCommand can compare a cancel
        // request with this one.
        sourceUri = intent.getStringExtra("com.garvaro.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.garvaro.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.garvaro.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.garvaro.extra.ACCEPT_HEADER");
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garvaro.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is on unless the request turns it off.
        boolean overwriteExisting = intent.getBooleanExtra("com.garvaro.extra.OVERWRITE", true);

        if (sourceUri != null && toPath != null) {
            File downloadedFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);
            // The flag is checked first, so a cancelled download reports CANCELLED even when a
            // file was returned; after an IOException, ERROR has already been sent as well.
            if (cancelled) {
                sendCancelledBroadcast(sourceUri, intent);
            } else if (downloadedFile != null) {
                sendDownloadedBroadcast(sourceUri, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.garvaro.FileDownloader.action.CANCEL")) {
                String intentUri = intent.getStringExtra("com.garvaro.extra.FROM_URI");
                long intentTimestamp = intent.getLongExtra("com.garvaro.extra.TIMESTAMP", 0);
                // A zero on either side skips the check. For example, a download stamped 1000 is
                // cancelled by a request stamped 1000 or 1500, but not by one stamped 900.
                boolean timestampOk = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp;
                // A cancel request without a URI stops whatever is running, while an empty URI
                // never matches.
                if (intentUri == null || (intentUri.length() > 0 && intentUri.equals(sourceUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // sourceUri is null here if no download has started yet.
                    sendCancelledBroadcast(sourceUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // Cancel intents still pass to IntentService, which queues them so that it stops itself as
        // usual; onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendDownloadedBroadcast(String fromUri, String toFilePath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvaro.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.garvaro.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.garvaro.extra.TO_PATH", toFilePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final class ProgressListener implements DownloadUtils.ProgressCallback {
        private Intent originalIntent;
        private String fromUri;
        private long totalBytes;

        /**
         * Written from the main thread and read on the worker thread during DownloadUtils
         * callbacks.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Report progress every 5% of the total, but at least 2 MB apart.
        @Override
        public final int getProgressStep() {
            // Worked example: a 100 MB total (104857600 bytes) gives 5242880 bytes; a 10 MB total
            // gives 524288, which is raised to 2097152; a total of 0, before it is set, also gives
            // 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop, and returning true passes the cancellation
            // to DownloadUtils.
            if (!cancelled) {
                FileDownloader.this.sendProgressBroadcast(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garvaro.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.garvaro.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.garvaro.extra.PROGRESS_BYTES", progressBytes);
        // This is still 0 if setTotalBytes has not been called.
        broadcastIntent.putExtra("com.garvaro.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
