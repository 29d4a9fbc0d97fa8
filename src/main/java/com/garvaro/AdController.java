package com.garvaro;

/**
 * Implemented by the cache service; holds the listener for cache item status changes.
 */
public interface AdController {

	interface StatusListener {
		/**
		 * AudioCacheMap calls this only when an item's state actually changes.
		 */
		void onItemStatusChanged(String fileName, CacheItem.State status);
	}
}
