package com.garvaro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Blocking HTTP download into a file. The data goes to a temporary file beside the target, which
 * is renamed when complete, so a failed or stopped transfer leaves no partial target.
 */
final class DownloadUtils {
    /**
     * Both timeouts are in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Once this many redirects are followed, a further 3xx falls through to the download below.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Told the size, then the bytes received every getProgressStep() bytes and at the end.
     */
    interface ProgressCallback {
        /**
         * Values below 1 are treated as 1.
         */
        int getProgressStep();

        /** @return true to stop the transfer */
        boolean onProgress(long bytesSoFar);

        /**
         * Receives -1 when the server sends no Content-Length.
         */
        void setTotalBytes(long total);
    }

    private DownloadUtils() {
    }

    /**
     * @param acceptHeader          sent as Accept when not null
     * @param unacceptableMimeTypes content types (without parameters) refused with an IOException
     * @param callback              may be null
     */
    static void download(String uri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback)
            throws IOException {
        // A malformed URI fails here with MalformedURLException, an IOException.
        URL url = new URL(uri);
        HttpURLConnection connection;
        // Redirects are followed here because HttpURLConnection does not follow one that
        // changes the protocol (http -> https).
        for (int redirects = 0; ; redirects++) {
            URLConnection urlConnection = url.openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Unsupported protocol: " + url.getProtocol());
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Only a 3xx that carries a Location header counts as a redirect; other 3xx and all
            // 1xx or 2xx responses end the loop.
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                url = new URL(url, location);
                continue;
            }
            if (code >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + code);
            }
            break;
        }
        try {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "audio/mpeg; charset=x" is compared as "audio/mpeg".
                String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (type.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type: " + type);
                    }
                }
            }
            if (callback != null) {
                callback.setTotalBytes(connection.getContentLength());
            }
            // When the callback stops the copy, this returns normally with the target untouched.
            save(connection.getInputStream(), file, callback);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies the stream (closed afterwards) into the file through a temporary file, creating
     * the parent folders.
     * @return false when the callback stopped the copy; the file is then left untouched
     */
    static boolean save(InputStream in, File file, ProgressCallback callback) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        // "song.mp3" is written as "song.mp3.tmp" beside it; a leftover temp file of that name is
        // overwritten.
        File temp = new File(parent, file.getName() + ".tmp");
        boolean done = false;
        try {
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create folder " + parent);
            }
            // With no callback the step is never used.
            int step = callback != null ? Math.max(callback.getProgressStep(), 1) : 0;
            long bytes = 0;
            long nextReport = step;
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (callback != null && bytes >= nextReport) {
                        // Each report is at least step bytes after the last one. With a step of
                        // 65536 and 8192-byte reads, reports come at 65536, 131072 and so on.
                        nextReport = bytes + step;
                        if (callback.onProgress(bytes)) {
                            return false;
                        }
                    }
                }
            } finally {
                // Closed before the rename, so all data is in the temp file when it takes the
                // target's name.
                out.close();
            }
            // Always reports the final count, even when it equals the last report.
            if (callback != null && callback.onProgress(bytes)) {
                return false;
            }
            // renameTo may refuse to replace an existing file
            if (!temp.renameTo(file) && !(file.delete() && temp.renameTo(file))) {
                throw new IOException("Cannot rename " + temp + " to " + file);
            }
            done = true;
            return true;
        } finally {
            // The stream is closed on every path, including a failed mkdirs.
            in.close();
            if (!done) {
                temp.delete();
            }
        }
    }
}
