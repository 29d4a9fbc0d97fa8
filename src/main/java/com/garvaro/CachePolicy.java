package com.garvaro;

import android.os.Environment;

/**
 * Tells whether cached files can be kept and new ones downloaded.
 */
final class CachePolicy {

	private CachePolicy() {
	}

	/** True when external storage, where the cache folder lives, is mounted. */
	static boolean canKeepFiles() {
		// Any state other than mounted, including read-only, counts as unable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static boolean canDownload() {
		// An interface being up does not prove a server can be reached.
		return NetworkUtils.isAvailable();
	}
}
