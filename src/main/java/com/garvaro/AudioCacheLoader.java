package com.garvaro;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file from app storage and registers the map with AudioCacheService. Broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE extras it was given.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.garvaro.extra.FILENAME");
		String result = "ERROR";
		// A missing or empty name skips reading and broadcasts ERROR.
		if ( fileName != null && fileName.length() > 0 ) {
			try {
				// The map is registered under the same name it was read from, with the service's
				// default capacity.
				AudioCacheService.registerCache(fileName,
						AudioCacheMap.read(this, fileName, AudioCacheService.getDefaultCacheSize()));
				result = "LOADED";
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file is told apart
				// from a broken one.
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
			}
		}

		sendResult(this, "com.garvaro.AudioCacheLoader.broadcast." + result, intent);
	}

	/**
	 * Sends a result broadcast that echoes the request's FILENAME and MERGE_AND_DELETE extras.
	 */
	static void sendResult(Context context, String action, Intent request) {
		Intent broadcast = new Intent(action);
		// A receiver's filter must list this category, since every category of the intent has to
		// match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garvaro.extra.FILENAME", request.getStringExtra("com.garvaro.extra.FILENAME"));
		broadcast.putExtra("com.garvaro.extra.MERGE_AND_DELETE",
				request.getBooleanExtra("com.garvaro.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}
}
