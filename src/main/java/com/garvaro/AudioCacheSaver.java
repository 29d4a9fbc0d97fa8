package com.garvaro;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME with AudioCacheService to that file in app storage.
 * Broadcasts SAVED, or ERROR when no map is registered or writing fails, with the FILENAME and
 * MERGE_AND_DELETE extras it was given.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Goes to the foreground before any work, as a service started with startForegroundService
		// must do promptly.
		showNotification(this);

		String fileName = intent.getStringExtra("com.garvaro.extra.FILENAME");
		// Only a map registered with AudioCacheService is written; nothing is read from storage
		// here.
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if ( map != null ) {
			try {
				map.write(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
			}
		}

		AudioCacheLoader.sendResult(this, "com.garvaro.AudioCacheSaver.broadcast." + result, intent);

		// Removes the notification once the result has been sent.
		stopForeground(true);
	}

	/**
	 * A service started with startForegroundService must go to the foreground on API 26+; this
	 * shows the download notification for it, creating the "audio_cache" channel when missing.
	 */
	static void showNotification(Service service) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			// Created only when missing; AudioCacheUpdater shares this channel.
			if ( manager.getNotificationChannel("audio_cache") == null ) {
				manager.createNotificationChannel(new NotificationChannel("audio_cache",
						service.getString(R.string.audio_manager_notification_channel),
						NotificationManager.IMPORTANCE_LOW));
			}
			// Every service that calls this uses the same notification id.
			service.startForeground(R.id.audio_download_notification,
					new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setContentTitle(service.getString(R.string.status_downloading))
						.build());
		}
	}
}
