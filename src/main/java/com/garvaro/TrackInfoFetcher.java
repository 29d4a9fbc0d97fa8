package com.garvaro;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the /7.html stats page of the Shoutcast server behind a stream URL. The result is a
 * TrackStats, or null when the page cannot be read or holds no stats.
 */
class TrackInfoFetcher extends InfoLoader<String> {
    static final int UNREADABLE = -1;
    static final int NO_STATS = -3;
    /**
     * Milliseconds, applied to connecting and to each read.
     */
    private static final int TIMEOUT = 5000;
    /**
     * Checked before each read, so a page may reach MAX_CHARS + 1023 chars. This also stops a
     * server that sends audio instead.
     */
    private static final int MAX_CHARS = 8192;

    /**
     * Receives the stats, or null, on the main thread.
     */
    interface Callback {
        void trackStatsFetched(TrackStats stats);
    }

    private final Callback statsCallback;

    /** The stream URL and, after a failure, UNREADABLE or NO_STATS; set by doInBackground. */
    String streamUrl;
    /**
     * Stays 0 when stats were found.
     */
    int resultCode;

    TrackInfoFetcher(Callback callback) {
        // stats go to their own callback, not to InfoLoader's
        super(null);
        statsCallback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        // Set before anything can fail, so a failure report can name the URL.
        streamUrl = params[0];
        String page;
        try {
            // A malformed URL, a timeout or an HTTP error all count as UNREADABLE.
            page = readPage(statsUrl(streamUrl));
        } catch (Exception e) {
            resultCode = UNREADABLE;
            return null;
        }
        TrackStats stats = parseStats(page);
        if (stats == null) {
            resultCode = NO_STATS;
        }
        return stats;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (statsCallback != null) {
            statsCallback.trackStatsFetched((TrackStats) result);
        }
    }

    /** "http://host:8000/stream" -> "http://host:8000/7.html"; port 80 when none is given. */
    static String statsUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        int port = url.getPort() != -1 ? url.getPort() : 80;
        return "http://" + url.getHost() + ":" + port + "/7.html";
    }

    static String readPage(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Shoutcast answers other agents with the stream instead of the page
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // This call connects. Codes below 400 are read as the page.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                while (page.length() < MAX_CHARS && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
                return page.toString();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The page text without tags is "current,online,peak,max,unique,bitrate,song title"; the
     * title may hold commas. Returns null for anything else.
     */
    static TrackStats parseStats(String page) {
        // "<body>12,1,40,100,30,128,Artist - Song, Live</body>" gives title "Artist - Song, Live".
        // The limit of 7 keeps commas in the title, and fewer than 7 fields gives null.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackStats stats = new TrackStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field is online, not the listener count: the order follows the page, not
            // the fields.
            stats.online = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // May be empty when the server reports no song.
        stats.songTitle = fields[6].trim();
        return stats;
    }
}
