package com.garvaro;

/**
 * One entry of the audio cache. The file name is the key, that is the track URL; the file path is
 * where the downloaded file is stored.
 */
public class CacheItem {

	public enum State {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Shared by every caller of empty(); its fields must not be changed.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	/**
	 * Empty only for the shared empty() item.
	 */
	String fileName;
	String filePath = "";
	boolean pinned;
	boolean cached;
	int progress;
	State state = State.NONE;

	CacheItem(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The shared item returned for unknown names; its state is NONE.
	 */
	static CacheItem empty() {
		return EMPTY;
	}
}
