package com.garvaro;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache items by file name (the track URL), in the order they were added. Past its capacity
 * the oldest unpinned item is dropped and its file deleted.
 *
 * Stored as JSON in app storage: {"items":[{"fileName":..., "filePath":..., "pinned":false,
 * "cached":true, "progress":0, "state":"DOWNLOADED"}, ...]}.
 */
public class AudioCacheMap {

	/**
	 * Shared instance with capacity 0 and no delete listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface CacheDeleteListener {
		void onDeleted(String fileName, String filePath, boolean success);
	}

	public AdController.StatusListener statusListener;
	public CacheDeleteListener deleteListener;

	private final int capacity;
	/**
	 * Insertion order is the eviction order. Putting an existing key again keeps its old place.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	synchronized boolean contains(String fileName) {
		return items.containsKey(fileName);
	}

	/** The item itself, or the shared empty item when absent. */
	synchronized CacheItem getItem(String fileName) {
		CacheItem item = items.get(fileName);
		// Getters never return null. Setters go through obtain, so they never write into the
		// shared empty item.
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.State getStatus(String fileName) {
		return getItem(fileName).state;
	}

	/** Creates the item when absent; the status listener hears only of real changes. */
	synchronized void setStatus(String fileName, CacheItem.State status) {
		CacheItem item = obtain(fileName);
		// Setting the same state again does nothing, so listeners hear no repeats.
		if ( item.state != status ) {
			item.state = status;
			if ( statusListener != null ) {
				statusListener.onItemStatusChanged(fileName, status);
			}
		}
	}

	synchronized boolean isCached(String fileName) {
		return getItem(fileName).cached;
	}

	synchronized void setCached(String fileName, boolean cached) {
		obtain(fileName).cached = cached;
	}

	synchronized String getFilePath(String fileName) {
		return getItem(fileName).filePath;
	}

	synchronized void setFilePath(String fileName, String filePath) {
		obtain(fileName).filePath = filePath;
	}

	/** The name of the local file, the last segment of its path. */
	synchronized String getFileName(String fileName) {
		String path = getFilePath(fileName);
		// ".../audio_cache/1a2b.mp3" gives "1a2b.mp3"; a path without '/' is returned whole.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	synchronized void setProgress(String fileName, int progress) {
		obtain(fileName).progress = progress;
	}

	synchronized void setProgressAndStatus(String fileName, int progress, CacheItem.State status) {
		setProgress(fileName, progress);
		setStatus(fileName, status);
	}

	String getFolder() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.garvaro/files/audio_cache";
	}

	/**
	 * The folder plus a name unique per URL: the URL's hash code in hex and the extension of its
	 * last path segment, for example ".../audio_cache/1a2b3c4d.mp3".
	 */
	String createFilePath(String url) {
		String segment = Uri.parse(url).getLastPathSegment();
		int dot = segment != null ? segment.lastIndexOf('.') : -1;
		// dot > 0, so a name starting with its only dot, such as ".mp3", gets no extension.
		String extension = dot > 0 ? segment.substring(dot) : "";
		// The same URL always maps to the same file name.
		return getFolder() + "/" + Integer.toHexString(url.hashCode()) + extension;
	}

	/**
	 * Adds the other map's items that this one lacks, and takes the other's item where it is cached
	 * and this one is not.
	 */
	void merge(AudioCacheMap other) {
		List<CacheItem> others;
		// The other map's lock is held only while copying, so the two locks are never held at
		// once.
		synchronized (other) {
			others = new ArrayList<>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem item : others) {
				CacheItem own = items.get(item.fileName);
				// A cached item replaces an uncached one; otherwise this map's own item stays.
				if ( own == null || ( item.cached && !own.cached ) ) {
					// May evict, and delete a file, once the merge goes past capacity.
					add(item);
				}
			}
		}
	}

	/**
	 * Callers hold the lock; creating an item here can evict another.
	 */
	private CacheItem obtain(String fileName) {
		CacheItem item = items.get(fileName);
		if ( item == null ) {
			item = new CacheItem(fileName);
			add(item);
		}
		return item;
	}

	// Puts the item; past the capacity the oldest unpinned other item goes, with its file.
	private void add(CacheItem item) {
		items.put(item.fileName, item);
		// At most one item goes per add; when every other item is pinned, the map stays over
		// capacity.
		if ( items.size() > capacity ) {
			for (Iterator<CacheItem> iterator = items.values().iterator(); iterator.hasNext(); ) {
				CacheItem oldest = iterator.next();
				// The item just put is never evicted, even when a reused key leaves it first in
				// order.
				if ( !oldest.pinned && oldest != item ) {
					iterator.remove();
					if ( oldest.filePath != null && oldest.filePath.length() > 0 ) {
						File file = new File(oldest.filePath);
						file.delete();
						if ( deleteListener != null ) {
							// Success means the file is gone afterwards. Items without a path are
							// dropped without telling the listener.
							deleteListener.onDeleted(oldest.fileName, oldest.filePath, !file.exists());
						}
					}
					break;
				}
			}
		}
	}

	synchronized JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (CacheItem item : items.values()) {
			array.put(new JSONObject()
					.put("fileName", item.fileName)
					.put("filePath", item.filePath)
					.put("pinned", item.pinned)
					.put("cached", item.cached)
					.put("progress", item.progress)
					.put("state", item.state.name()));
		}
		return new JSONObject().put("items", array);
	}

	/** An unknown state name throws IllegalArgumentException. */
	static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
		// No delete listener here, so files of items evicted while loading are deleted silently.
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		JSONArray array = new JSONObject(json).getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem(object.getString("fileName"));
			// Missing fields default to "", false, false, 0 and "NONE".
			item.filePath = object.optString("filePath", "");
			item.pinned = object.optBoolean("pinned");
			item.cached = object.optBoolean("cached");
			item.progress = object.optInt("progress");
			item.state = CacheItem.State.valueOf(object.optString("state", "NONE"));
			map.add(item);
		}
		return map;
	}

	/**
	 * Reads the map from a file in app storage. A missing file throws FileNotFoundException, a
	 * malformed one an IOException.
	 */
	static AudioCacheMap read(Context context, String fileName, int capacity) throws IOException {
		StringBuilder json = new StringBuilder();
		try (Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8")) {
			char[] buffer = new char[4096];
			for (int count; ( count = reader.read(buffer) ) > 0; ) {
				json.append(buffer, 0, count);
			}
		}
		try {
			return fromJson(json.toString(), capacity);
		} catch (JSONException | IllegalArgumentException e) {
			// Parse errors become IOException, so callers treat a malformed file like an
			// unreadable one.
			throw new IOException(e);
		}
	}

	/** Writes the map as JSON to a file in app storage. */
	void write(Context context, String fileName) throws IOException {
		String json;
		try {
			json = toJson().toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any earlier content of the file.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(json.getBytes("UTF-8"));
		}
	}
}
