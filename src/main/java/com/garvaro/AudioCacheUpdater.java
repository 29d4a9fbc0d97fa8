package com.garvaro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY cached at PATH in the file AUDIO_CACHE_FILENAME and writes it back. Broadcasts SAVED or ERROR
 * with all the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.showNotification(this);

		String cacheFileName = intent.getStringExtra("com.garvaro.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.garvaro.extra.KEY");
		String path = intent.getStringExtra("com.garvaro.extra.PATH");
		boolean saved = false;
		// Any other action or missing extra skips the update and broadcasts ERROR. An empty path
		// is still accepted.
		if ( "com.garvaro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
				&& cacheFileName != null && cacheFileName.length() > 0 && key != null && path != null ) {
			try {
				// A registered map is updated in place; otherwise the file is read, or a new map
				// started when there is none.
				AudioCacheMap map = AudioCacheService.getCache(cacheFileName);
				if ( map == null ) {
					try {
						map = AudioCacheMap.read(this, cacheFileName, AudioCacheService.getDefaultCacheSize());
					} catch (FileNotFoundException e) {
						// With no file yet, a new map is started, with no delete listener.
						map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
				}
				// Path and cached flag are set before setStatus, so a status listener sees them
				// already updated.
				map.setFilePath(key, path);
				map.setCached(key, true);
				map.setStatus(key, CacheItem.State.DOWNLOADED);
				// A registered map is written to its file here as well.
				map.write(this, cacheFileName);
				saved = true;
			} catch (IOException e) {
			}
		}

		Intent broadcast = new Intent("com.garvaro.AudioCacheUpdater.broadcast." + ( saved ? "SAVED" : "ERROR" ));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so receivers get the file name, key and path back.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

		stopForeground(true);
	}
}
