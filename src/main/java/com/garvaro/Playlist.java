/*
 * Turns parallel track arrays into a navigable playlist. PlaylistBuilder gathers the arrays from
 * resources, direct input or JSON, and expands each "playlist" entry by reading an M3U or PLS list
 * from assets or over HTTP. build() hands the arrays to the constructor, which pads each one to
 * the files length and wraps every row in an AudioItem. previous() and advance() walk either the
 * rows or a stored random order, applying the repeat mode. PlaylistLoader saves arrays, modes and
 * current row as JSON and rebuilds through a builder.
 */
package com.garvaro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of audio tracks built from parallel track arrays, with a current track and a play order.
 * Rows never move: shuffling only changes the order that advance and previous follow, and only
 * while the shuffle mode is SHUFFLE.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    enum PlaylistSource { AUTOMATIC }

    /**
     * Compared in isSameAs and saved by PlaylistLoader, so two playlists with equal tracks but
     * different ids do not match.
     */
    String id;
    String name;
    // directory part of the name; asset tracks live under assets/<folder>/
    String folder;
    RepeatMode repeatMode;
    ShuffleMode shuffleMode;
    /**
     * toJson does not save this field, so a playlist that is loaded back always starts as Stopped.
     */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * After construction these four arrays have the same length as items and hold no nulls,
     * because fill puts "" in every gap.
     */
    String[] files, titles, descriptions, trackTypes;
    String description, author, category, version;

    /**
     * Holds one AudioItem per row, built once in the constructor; row positions index this array
     * and the four string arrays alike.
     */
    private final AudioItem[] items;
    // play order: order[i] is the row position played i-th
    private int[] order;
    // row position of the current track, -1 when none
    private int currentIndex = -1;

    /**
     * The builder's fields are copied as they stand. Null modes fall back to OFF and SEQUENTIAL,
     * and a null or empty files array gives an empty playlist.
     */
    private Playlist(PlaylistBuilder b) {
        id = b.id;
        name = b.name;
        folder = folderOf(name);
        repeatMode = b.repeatMode != null ? b.repeatMode : RepeatMode.OFF;
        shuffleMode = b.shuffleMode != null ? b.shuffleMode : ShuffleMode.SEQUENTIAL;
        description = b.description;
        author = b.author;
        category = b.category;
        version = b.version;
        // The files array decides the row count. Extra titles are dropped and missing ones become
        // "", so 3 files with titles {"A"} give titles {"A", "", ""}.
        int n = b.files != null ? b.files.length : 0;
        files = fill(b.files, n);
        titles = fill(b.titles, n);
        descriptions = fill(b.descriptions, n);
        trackTypes = fill(b.trackTypes, n);
        items = new AudioItem[n];
        order = new int[n];
        for (int i = 0; i < n; i++) {
            items[i] = new AudioItem(files[i], titles[i], descriptions[i], streamType(trackTypes[i]));
            order[i] = i;
        }
        // currentIndex is still -1 here, so every row is shuffled and no row is pinned first.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    // copies the array to length n, with "" for missing entries
    private static String[] fill(String[] a, int n) {
        String[] result = new String[n];
        for (int i = 0; i < n; i++) {
            result[i] = a != null && i < a.length && a[i] != null ? a[i] : "";
        }
        return result;
    }

    /**
     * Returns the text before the last slash. "rock/best" gives "rock", while a null name, a name
     * with no slash, or one whose only slash is first, such as "/best", gives "".
     */
    static String folderOf(String name) {
        int slash = name != null ? name.lastIndexOf('/') : -1;
        return slash > 0 ? name.substring(0, slash) : "";
    }

    /**
     * Matching ignores case. "asset" maps to ASSET and "stream" to LIVE; anything else, including
     * the "url" type that M3U expansion gives remote entries, maps to FILE.
     */
    static AudioItem.StreamType streamType(String type) {
        if ("asset".equalsIgnoreCase(type)) {
            return AudioItem.StreamType.ASSET;
        } else if ("stream".equalsIgnoreCase(type)) {
            return AudioItem.StreamType.LIVE;
        }
        return AudioItem.StreamType.FILE;
    }

    int size() {
        return items.length;
    }

    boolean isValidIndex(int position) {
        return position >= 0 && position < items.length;
    }

    /** @return the item at the row position, null when invalid */
    AudioItem getItem(int position) {
        return isValidIndex(position) ? items[position] : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current row position; an invalid one clears it to -1 */
    void setCurrentIndex(int position) {
        currentIndex = isValidIndex(position) ? position : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * A position of -1 never counts as current, even while currentIndex is -1 because there is no
     * current track.
     */
    boolean isCurrent(int position) {
        return position != -1 && position == currentIndex;
    }

    /**
     * Returns the first row whose item matches by AudioItem.isSameAs, or -1.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the lowest matching row when URLs repeat; a null url matches nothing and gives -1.
     */
    int indexOfUrl(String url) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the item's URL, the cache key; null when invalid */
    String getTrackId(int position) {
        AudioItem item = getItem(position);
        return item != null ? item.url : null;
    }

    /** @return true for the same id and the same items in the same positions */
    boolean isSameAs(Playlist other) {
        // Ids are compared null-safely. The play order, current row and modes are not compared;
        // hasSameOrder covers the order.
        if (other == null || !(id == null ? other.id == null : id.equals(other.id))
                || other.items.length != items.length) {
            return false;
        }
        for (int i = 0; i < items.length; i++) {
            if (!items[i].isSameAs(other.items[i])) {
                return false;
            }
        }
        return true;
    }

    boolean isSameObject(Object o) {
        return o == this;
    }

    boolean hasSameOrder(Playlist other) {
        // Compares the stored order arrays even in SEQUENTIAL mode, where previous and advance
        // ignore them.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order; the current track, if any, comes first */
    void shuffle() {
        // Every row except the current one is collected and shuffled, and the current row is then
        // put first. With 4 rows and current row 2, a result could be [2, 0, 3, 1]. In SEQUENTIAL
        // mode the new order is kept but not followed until shuffleMode becomes SHUFFLE.
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < items.length; i++) {
            if (i != currentIndex) {
                list.add(i);
            }
        }
        Collections.shuffle(list);
        // With no current track, the filter above excluded nothing, so all rows are already in the
        // list and none is added.
        if (isValidIndex(currentIndex)) {
            list.add(0, currentIndex);
        }
        int[] newOrder = new int[list.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = list.get(i);
        }
        order = newOrder;
    }

    // the order advance and previous follow: the shuffled order, or the rows when not shuffling
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        // Builds a new identity array on each call, so the stored order stays untouched in
        // SEQUENTIAL mode.
        int[] rows = new int[items.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        return rows;
    }

    // place of the current track in the play order, -1 when none
    private int orderPosition(int[] order) {
        // The order parameter hides the field; this searches whichever order the caller passes in.
        // The result is -1 when currentIndex is -1.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the previous track in play order; wraps with ALL_TRACKS. True if moved */
    boolean previous() {
        // Returns false for an empty playlist and leaves currentIndex as it is.
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        int p = orderPosition(order);
        int target;
        // If the current track is first without ALL_TRACKS, or there is no current track, the
        // target falls to order[0]. So at the first track the index stays put and false is
        // returned, while with no current track it moves to the first and true is returned.
        // ONE_TRACK is treated like OFF here.
        if (p > 0) {
            target = order[p - 1];
        } else if (p == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            target = order[order.length - 1];
        } else {
            target = order[0];
        }
        boolean moved = target != currentIndex;
        currentIndex = target;
        return moved;
    }

    /**
     * Moves to the next track in play order. A completed track with ONE_TRACK stays; at the end
     * ALL_TRACKS wraps to the first, otherwise false is returned and the index is left.
     */
    boolean advance(AdvanceReason reason) {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        int p = orderPosition(order);
        // With no current track, play starts at the first entry of the play order, whatever the
        // reason or repeat mode.
        if (p == -1) {
            currentIndex = order[0];
            return true;
        }
        // The index is left unchanged so the same track plays again. A MANUAL advance under
        // ONE_TRACK still moves on.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (p + 1 < order.length) {
            currentIndex = order[p + 1];
            return true;
        }
        // For example, with order [2, 0, 1] and current row 1 (the last), ALL_TRACKS moves to row
        // 2.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /** @return true when some track type in the resources is "playlist" */
    static boolean matchesResources(Context context, int typesRes, int filesRes) {
        // Uses the same case-insensitive "playlist" test that setTrackData uses to decide which
        // entries get expanded.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if ("playlist".equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /** Consistency hook; nothing to check */
    static void verify() {
    }

    /**
     * Builds a Playlist from track arrays, expanding "playlist" entries (M3U or PLS lists, an asset
     * under the folder or an http(s) URL) into their tracks.
     */
    static class PlaylistBuilder {
        /**
         * setTrackData moves PENDING to RUNNING and back, and build moves to FINISHED. cancel()
         * can set CANCELLED from any state, and moveTo never leaves it.
         */
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        // application context for reading asset lists
        private static Context appContext;

        private static final Pattern PLS_LINE = Pattern.compile("(?i)^(file|title)(\\d+)=(.*)$");

        String id;
        String name;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String[] files, titles, descriptions, trackTypes;
        String description, author, category, version;

        /**
         * Volatile so the unsynchronized isCancelled checks in the setTrackData and readLines
         * loops see a cancel() made on another thread.
         */
        private volatile State state = State.PENDING;

        /**
         * appContext is static, so this sets it for every builder, including those made with the
         * (id, name) constructor. No name is set here, so readLines opens asset lists from the
         * assets root.
         */
        PlaylistBuilder(Context context) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }

        /**
         * Leaves appContext as it stands, so reading asset lists depends on an earlier Context
         * constructor.
         */
        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Reads the four arrays from resources, then expands them through setTrackData */
        PlaylistBuilder setResources(Context c, int filesRes, int titlesRes, int descriptionsRes,
                                     int typesRes) {
            android.content.res.Resources res = c.getResources();
            return setTrackData(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Sets the track arrays, replacing each "playlist" entry by the entries of its list */
        PlaylistBuilder setTrackData(String[] files, String[] titles, String[] descriptions,
                                     String[] types) {
            // A cancelled builder returns at once, and its arrays keep their previous values.
            if (!moveTo(State.RUNNING)) {
                return this;
            }
            List<String> f = new ArrayList<String>();
            List<String> t = new ArrayList<String>();
            List<String> d = new ArrayList<String>();
            List<String> ty = new ArrayList<String>();
            int n = files != null ? files.length : 0;
            // A cancel stops the loop early; the entries gathered so far are still stored below.
            for (int i = 0; i < n && !isCancelled(); i++) {
                String file = files[i] != null ? files[i] : "";
                String title = at(titles, i);
                String desc = at(descriptions, i);
                String type = at(types, i);
                // The list entry's own title is dropped, and its description is copied onto every
                // track read from the list. Expanded tracks get the type "stream", "url" or
                // "asset", never "playlist", so lists nested in lists are not expanded.
                if ("playlist".equalsIgnoreCase(type)) {
                    try {
                        expand(file, desc, f, t, d, ty);
                    } catch (IOException e) {
                        // an unreadable list is dropped
                        e.printStackTrace();
                    }
                } else {
                    f.add(file);
                    t.add(title);
                    d.add(desc);
                    ty.add(type);
                }
            }
            // All four lists grow by one per track in every branch, so these arrays have equal
            // lengths.
            this.files = f.toArray(new String[0]);
            this.titles = t.toArray(new String[0]);
            this.descriptions = d.toArray(new String[0]);
            this.trackTypes = ty.toArray(new String[0]);
            // If cancel() ran during the loop, moveTo fails and the state stays CANCELLED, so
            // build() later returns null.
            moveTo(State.PENDING);
            return this;
        }

        private static String at(String[] a, int i) {
            return a != null && i < a.length && a[i] != null ? a[i] : "";
        }

        private static boolean isRemote(String s) {
            String lower = s.toLowerCase();
            return lower.startsWith("http://") || lower.startsWith("https://");
        }

        // last path segment, without a query, or the whole entry when that is empty
        private static String fileName(String entry) {
            String s = entry;
            int q = s.indexOf('?');
            if (q >= 0) {
                s = s.substring(0, q);
            }
            s = s.substring(s.lastIndexOf('/') + 1);
            return s.length() > 0 ? s : entry;
        }

        // reads the list and appends its entries
        private void expand(String file, String desc, List<String> f, List<String> t,
                            List<String> d, List<String> ty) throws IOException {
            List<String> lines = readLines(file);
            // A list is PLS when its name ends in ".pls" or its first non-blank line is
            // "[playlist]"; otherwise it is parsed as M3U.
            boolean pls = fileName(file).toLowerCase().endsWith(".pls");
            for (String line : lines) {
                // Only the first non-blank line is checked; the break stops the loop there.
                if (line.trim().length() > 0) {
                    pls |= line.trim().equalsIgnoreCase("[playlist]");
                    break;
                }
            }
            if (pls) {
                // FileN= and TitleN=, in N order
                Map<Integer, String> urls = new TreeMap<Integer, String>();
                Map<Integer, String> names = new TreeMap<Integer, String>();
                for (String line : lines) {
                    Matcher m = PLS_LINE.matcher(line.trim());
                    if (m.matches()) {
                        Integer key = Integer.valueOf(m.group(2));
                        String value = m.group(3).trim();
                        if (m.group(1).equalsIgnoreCase("file")) {
                            urls.put(key, value);
                        } else {
                            names.put(key, value);
                        }
                    }
                }
                for (Map.Entry<Integer, String> e : urls.entrySet()) {
                    String title = names.get(e.getKey());
                    f.add(e.getValue());
                    // A missing or empty TitleN falls back to the URL's file name.
                    t.add(title != null && title.length() > 0 ? title : fileName(e.getValue()));
                    d.add(desc);
                    ty.add("stream");
                }
            } else {
                // M3U: #EXTINF:<secs>,<title> names the next entry
                String title = null;
                // Blank lines and comment lines are skipped without clearing a pending title.
                // "#EXTINF:123,Song A" names the next entry "Song A", while an #EXTINF with no
                // comma clears the title.
                for (String line : lines) {
                    line = line.trim();
                    if (line.length() == 0) {
                        continue;
                    }
                    if (line.startsWith("#")) {
                        if (line.toUpperCase().startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        }
                        continue;
                    }
                    f.add(line);
                    t.add(title != null && title.length() > 0 ? title : fileName(line));
                    d.add(desc);
                    ty.add(isRemote(line) ? "url" : "asset");
                    // Reset so that one #EXTINF names only the entry right after it.
                    title = null;
                }
            }
        }

        // reads a list from a URL or from assets/<folder>/<file>
        private List<String> readLines(String file) throws IOException {
            InputStream in;
            HttpURLConnection connection = null;
            if (isRemote(file)) {
                // The cast holds because isRemote admits only http and https URLs.
                connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                // Any status outside 2xx, redirects included, fails the whole list; setTrackData
                // then drops it.
                if (code < 200 || code >= 300) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                if (appContext == null) {
                    throw new IOException("No context to read " + file);
                }
                // Uses this builder's name, so asset lists resolve against the same folder as the
                // playlist being built.
                String folder = folderOf(name);
                in = appContext.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
            }
            List<String> lines = new ArrayList<String>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                // A cancel stops reading and returns the lines read so far.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    // drop a byte order mark
                    lines.add(lines.isEmpty() && line.startsWith("\uFEFF") ? line.substring(1) : line);
                }
            } finally {
                // The finally runs on success and on failure, closing the stream and, for remote
                // lists, the connection.
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return lines;
        }

        /** @return the playlist, or null when cancelled */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The Playlist is built before the state change, so a cancel that lands in between
            // still makes this return null. Repeated calls each build a new Playlist.
            Playlist playlist = new Playlist(this);
            return moveTo(State.FINISHED) ? playlist : null;
        }

        // changes the state unless cancelled; false when cancelled
        private synchronized boolean moveTo(State next) {
            // Synchronized together with cancel(), so a transition can never overwrite a CANCELLED
            // state set at the same moment.
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Loads and saves a Playlist as JSON in the app's private storage.
     */
    static class PlaylistLoader {
        /**
         * The success and failure paths of load and write never replace CANCELLED.
         */
        enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, STOPPED, CANCELLED }

        volatile LoaderState state = LoaderState.IDLE;
        // when the file was written, in ms
        long timestamp;

        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the JSON file. A missing file throws FileNotFoundException and malformed content
         * IOException; both leave the state STOPPED unless it was cancelled.
         */
        void load(Context c, String file) throws IOException {
            // The whole file is read into memory and parsed as one UTF-8 JSON object.
            state = LoaderState.LOADING;
            try {
                InputStream in = c.openFileInput(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A file without "timestamp" falls back to the file's modification time.
                timestamp = json.optLong("timestamp", c.getFileStreamPath(file).lastModified());
                // This runs only after parsing succeeds, so a failed load keeps any earlier
                // playlist for read().
                playlist = fromJson(json);
            } catch (IOException e) {
                stop();
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                stop();
                throw new IOException("Malformed playlist file " + file, e);
            }
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.LOADED;
            }
        }

        private void stop() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.STOPPED;
            }
        }

        /** @return the loaded playlist (or the one given to the constructor) */
        Playlist read(Context c) {
            return playlist;
        }

        /** Writes the playlist as JSON, with "timestamp" set to now */
        void write(Context c, String file) throws IOException {
            // A playlist must have been given or loaded first, since toJson reads its fields
            // directly. MODE_PRIVATE replaces any existing file.
            state = LoaderState.SAVING;
            try {
                // Set before writing, so a failed write still changes timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                OutputStream out = c.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                stop();
                throw e;
            } catch (JSONException e) {
                stop();
                throw new IOException("Cannot write playlist file " + file, e);
            }
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.SAVED;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            // Neither the shuffled order nor playbackState is saved. A reloaded SHUFFLE playlist
            // gets a new random order in the constructor, and the saved current row is not moved
            // to the front of it.
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("category", p.category);
            json.put("version", p.version);
            json.put("currentIndex", p.currentIndex);
            json.put("files", new JSONArray(Arrays.asList(p.files)));
            json.put("titles", new JSONArray(Arrays.asList(p.titles)));
            json.put("descriptions", new JSONArray(Arrays.asList(p.descriptions)));
            json.put("trackTypes", new JSONArray(Arrays.asList(p.trackTypes)));
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // The arrays are set directly instead of through setTrackData, so nothing is expanded
            // again on load. A fresh builder is never cancelled, so build() does not return null
            // here.
            PlaylistBuilder b = new PlaylistBuilder(optString(json, "id"), optString(json, "name"));
            b.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            b.shuffleMode = ShuffleMode.valueOf(
                    json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            b.description = optString(json, "description");
            b.author = optString(json, "author");
            b.category = optString(json, "category");
            b.version = optString(json, "version");
            b.files = strings(json.getJSONArray("files"));
            b.titles = strings(json.optJSONArray("titles"));
            b.descriptions = strings(json.optJSONArray("descriptions"));
            b.trackTypes = strings(json.optJSONArray("trackTypes"));
            Playlist p = b.build();
            // The index is applied after build, so an out-of-range value is cleared;
            // "currentIndex" 7 on 5 tracks gives -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        // the string, or null when missing
        private static String optString(JSONObject json, String key) {
            // toJson leaves out keys whose value is null, and isNull is true for a missing key, so
            // null fields read back as null rather than "".
            return json.isNull(key) ? null : json.optString(key);
        }

        private static String[] strings(JSONArray a) throws JSONException {
            // A missing array gives an empty result, which the Playlist constructor then pads with
            // "" up to the files length.
            String[] result = new String[a != null ? a.length() : 0];
            for (int i = 0; i < result.length; i++) {
                result[i] = a.getString(i);
            }
            return result;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isStopped() {
            return state == LoaderState.STOPPED;
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
