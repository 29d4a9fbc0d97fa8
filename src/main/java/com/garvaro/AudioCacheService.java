/*
 * Keeps one in-memory map of audio items for the selected cache file and drives every change to it
 * through separate services started by intent: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write cache files, and AudioCacheUpdater records downloads meant for a
 * cache file that is no longer current. Results come back as local broadcasts to four inner
 * receivers, which update the map and re-announce the outcome as AudioCache broadcasts.
 * currentFileName, savingFileName, loadingFileName and queuedFileName are shared state that lets a
 * receiver tell whether a result still applies. pendingDownloads and activeDownloads together keep
 * a foreground notification up; when the count drops to zero the service saves if anything changed
 * and leaves the foreground. A static registry passes maps to the saver and loader by file name.
 */
package com.garvaro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// The AudioCache service is the central controller for the audio cache, which is
// responsible for downloading and deleting audio files and for saving and loading cache files.
// It keeps track of the current file, all loading and saving statuses, the download
// status of the files in the cache map, the list of current downloads, and maintains a
// foreground notification during downloads.
public class AudioCacheService extends Service implements AdController {

	/**
	 * Capacity passed to each AudioCacheMap this class creates: the field initialiser, onCreate
	 * and switchToFile all call this.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Name of the cache file that the map in cache belongs to. It is empty until switchToFile
	 * runs, and selectCache treats empty as "nothing to save yet". Download and cancel requests
	 * carry it as AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares the returned value
	 * with it to decide whether an event is for this cache.
	 */
	private String currentFileName = "";

	// The registry holds cache maps by file name, so that the saver and loader can reach them.
	private static Map<String, AudioCacheMap> cacheRegistry;

	// The pending downloads is a list of items that still need to be downloaded.
	private Set<String> pendingDownloads;
	/**
	 * Raised by one for each foreground notification shown in download and lowered when a counted
	 * download ends as downloaded, cancelled or failed. Reaching zero saves the cache and removes
	 * the notification. It is clamped at zero, so surplus completion events cannot leave it
	 * negative.
	 */
	private int activeDownloads;
	/**
	 * Built lazily by getNotificationBuilder and reused, so progress updates change the same
	 * notification rather than building a new one each time.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	// Times of the last cache change, of the start of the running save and of the last
	// successful save's start.
	private long lastChangeTime;
	/**
	 * Set when a save is started. It becomes lastSavedTime only when the saver confirms that same
	 * file, so a cancelled or failed save leaves lastSavedTime unchanged and the changes still
	 * count as unsaved.
	 */
	private long savingStartTime;
	private long lastSavedTime;

	/**
	 * Every call raises activeDownloads, so each call must be matched by a later decrement in one
	 * of the receivers. Reusing the same notification id replaces the shown notification instead
	 * of adding another.
	 */
	private void showForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	// The queued filename is loaded once the current save has finished.
	private String queuedFileName = "";

	// The current saving and loading filenames are used to manage saving/loading events. A loading event
	// is ongoing when the fileName is not empty.
	private String savingFileName;
	/**
	 * Blocks a second load request for the file already loading. It is cleared on LOADED for the
	 * current file, on CANCELLED, FILE_NOT_FOUND or ERROR for a matching name, and in onCreate and
	 * onDestroy.
	 */
	private String loadingFileName;
	/**
	 * Each receiver is registered once in onCreate and unregistered in onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * A null or empty name is ignored, and a null cache removes the entry, so registerCache("a",
	 * null) forgets "a". The map is static, so all instances in the process share it, and it is
	 * created on first use as a ConcurrentHashMap so other threads can read it.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache ) {
		if ( fileName != null && fileName.length() > 0 ) {
			if ( cacheRegistry == null ) {
				cacheRegistry = new ConcurrentHashMap<>();
			}

			if ( cacheRegistry != null ) {
				if ( cache != null )
					cacheRegistry.put( fileName, cache );
				else
					cacheRegistry.remove( fileName );
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before anything was registered, or for a name with no
	 * entry; callers such as switchToFile treat null as "must load from file".
	 */
	public static AudioCacheMap getCache( String fileName ) {
		AudioCacheMap cache = null;
		if ( fileName != null && fileName.length() > 0 && cacheRegistry != null ) {
			cache = cacheRegistry.get( fileName );
		}

		return cache;
	}

	/**
	 * Stores a persistent flag in the SharedPreferences file named after this class, under
	 * "notfound_" plus the name. For example, "cacheB" becomes the key "notfound_cacheB". apply()
	 * writes to disk in the background, while the in-memory value is visible at once to
	 * isNotFound.
	 */
	private static void markNotFound(Context context, String fileName ) {
		if ( fileName != null && fileName.length() > 0 ) {
			SharedPreferences settings = context.getSharedPreferences(
					AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE );
			if ( settings != null ) {
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null ) {
					editor.putBoolean( "notfound_" + fileName, true );
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the flag written by markNotFound and defaults to false, so a null or empty name, or a
	 * name never flagged, counts as found; mergeAndDelete uses this to skip files already merged
	 * or missing.
	 */
	private static boolean isNotFound(Context context, String fileName ) {
		boolean notFound = false;
		if ( fileName != null && fileName.length() > 0 ) {
			SharedPreferences settings = context.getSharedPreferences(
					AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE );
			if ( settings != null ) {
				notFound = settings.getBoolean( "notfound_" + fileName, false );
			}
		}

		return notFound;
	}

	// Save the cache only if changes have occurred since the last successful save.
	private void saveIfChanged() {
		// Saves under currentFileName; if that name is empty or a save of it is already running,
		// startSaving does nothing.
		if ( hasUnsavedChanges() ) {
			startSaving(currentFileName, cache);
		}
	}

	/**
	 * The set is created lazily, and the receivers set it back to null once it empties, so null
	 * simply means no download is pending.
	 */
	private void addPendingDownload( String fileName ) {
		if ( pendingDownloads == null )
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add( fileName );
	}

	/**
	 * Null-safe: false when nothing is pending or the name is null. The receivers use this to
	 * count a completion for a download even after currentFileName has moved to another cache
	 * file.
	 */
	final boolean isPendingDownload( String fileName ) {
		return pendingDownloads != null
			&& fileName != null
			&& pendingDownloads.contains(fileName);
	}

	/**
	 * Handles the five FileDownloader actions. Each one acts on the map only when the event is
	 * tagged with the current cache file or the map already holds the item; DOWNLOADED events for
	 * another cache file are also passed on to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean isCurrent = false;

			// The filename that was set with the download request is returned.
			// If that file cached is the current one, the update is for this cache.
			String cacheFileName = intent.getStringExtra("com.garvaro.extra.AUDIO_CACHE_FILENAME");
			// A missing tag or one naming another file leaves isCurrent false.
			if ( cacheFileName != null && cacheFileName.equals(currentFileName) ) {
				isCurrent = true;
			}

			if ("com.garvaro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fileName = intent.getStringExtra("com.garvaro.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					// Only process download events if the cache is the current cache, or the
					// item is already in this cache.
					if (isCurrent || cache.contains(fileName)) {
						String toPath = intent.getStringExtra("com.garvaro.extra.TO_PATH");

						// Update the item status.
						cache.setStatus(fileName, CacheItem.State.DOWNLOADING);
						// Recording the item as pending lets its later completion still lower
						// activeDownloads if the selected cache file changes before it finishes.
						addPendingDownload(fileName);

						broadcastDownloading(fileName, toPath);
					}
				}
			}
			if ("com.garvaro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvaro.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					// Only process download events if the cache is the current cache, or the
					// item is already in this cache.
					if (isCurrent || cache.contains(fileName)) {
						String toPath = intent.getStringExtra("com.garvaro.extra.TO_PATH");

						// Update the item twice, first to mark it as cached, then
						// to set the download status.
						cache.setCached(fileName, true);
						cache.setStatus(fileName, CacheItem.State.DOWNLOADED);

						// The autoplay flag and PendingIntent are the extras that download() put
						// on the request, handed back by the downloader.
						if (intent.getBooleanExtra("com.garvaro.extra.AUTOPLAY", false)) {
							// Broadcasting could be delayed and a new file loaded before the
							// media player initializes, so we send an explicit intent when there
							// is an autoplay request.
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvaro.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Must be computed before the removal below, because once the name is
						// removed isPendingDownload would return false and the counter would not
						// be lowered.
						boolean isDownload = ( isCurrent || isPendingDownload(fileName) );
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(fileName);
							if ( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}
						// Announced for every matching item, whether or not it was counted as a
						// download.
						broadcastDownloaded(fileName, toPath);
						if (isDownload) {
							--activeDownloads;
							// Example: with the count at 0, a stray completion for the current
							// file makes it -1; resetting to 0 means the next download raises it
							// to 1 instead of 0.
							if ( activeDownloads <= 0 ) {
								activeDownloads = 0;
								// Once all downloads have completed, save the cache so that individual
								// downloads don't trigger saving all the time.
								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// Downloads for another cache file are recorded by the updater service.
					if ( ! isCurrent ) {
						String toPath = intent.getStringExtra("com.garvaro.extra.TO_PATH");
						if ( cacheFileName != null && cacheFileName.length() > 0 &&
								fileName != null && fileName.length() > 0 &&
								toPath != null && toPath.length() > 0 ) {
							Intent updaterIntent = new Intent("com.garvaro.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);

							// Copy the download intent into the updater intent, in case
							// the updater cache requires some additional parameters.
							if ( intent != null ) {
								// The explicit puts that follow run after this copy, so they
								// override any same-named extras taken from the download intent.
								updaterIntent.putExtras(intent.getExtras());
							}

							updaterIntent.putExtra("com.garvaro.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updaterIntent.putExtra( "com.garvaro.extra.KEY", fileName );
							updaterIntent.putExtra( "com.garvaro.extra.PATH", toPath );

							// ContextCompat uses startForegroundService on API 26 and later and
							// plain startService below that.
							ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
						}
					}
				}
			}
			else if ("com.garvaro.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileName = intent.getStringExtra("com.garvaro.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (isCurrent || cache.contains(fileName)) {
						// Both extras default to 0 when absent.
						long readSoFar = intent.getLongExtra("com.garvaro.extra.PROGRESS_BYTES", 0);
						long totalSize = intent.getLongExtra("com.garvaro.extra.TOTAL_BYTES", 0);

						String file = "";
						String toPath = intent.getStringExtra("com.garvaro.extra.TO_PATH");
						if (toPath != null) {
							// Keeps only the last path segment for the notification text. For
							// example, "/data/cache/track.mp3" becomes "track.mp3". A backslash is
							// tried only when there is no slash, and a path with neither is shown
							// whole.
							int pathSepPos = toPath.lastIndexOf('/');
							if (pathSepPos < 0) {
								pathSepPos = toPath.lastIndexOf('\\');
							}
							if (pathSepPos >= 0) {
								toPath = toPath.substring(pathSepPos + 1);
							}
							file = toPath;
						}

						// The int casts keep only the low 32 bits, so byte counts above
						// Integer.MAX_VALUE (about 2 GB) wrap.
						Notification notification = getNotificationBuilder()
							.setContentText(file)
							.setProgress((int) totalSize, (int) readSoFar, false)
							.build();
						// Uses the same id as startForeground, so this updates the foreground
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.garvaro.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvaro.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (isCurrent || cache.contains(fileName)) {
						cache.setStatus(fileName, CacheItem.State.CANCELLED);

						// Unlike DOWNLOADED, the pending entry is removed here only when the event
						// counts as a download.
						boolean isDownload = ( isCurrent || isPendingDownload(fileName) );
						if ( isDownload ) {
							if ( pendingDownloads != null ) {
								pendingDownloads.remove(fileName);
								if ( pendingDownloads.isEmpty() ) {
									pendingDownloads = null;
								}
							}
							--activeDownloads;
							if ( activeDownloads <= 0 ) {
								activeDownloads = 0;
								// Once all downloads have completed, save the cache so that individual
								// downloads don't trigger saving all the time.
								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.garvaro.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.garvaro.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (isCurrent || cache.contains(fileName)) {
						cache.setStatus(fileName, CacheItem.State.ERROR);

						String errorMessage = intent.getStringExtra("com.garvaro.extra.ERROR_MESSAGE");
						// A non-empty message is sent with the file name; otherwise a generic
						// error with an empty FILE extra is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(fileName, errorMessage);
						} else {
							broadcastError();
						}

						boolean isDownload = ( isCurrent || isPendingDownload(fileName) );
						if ( isDownload ) {
							if ( pendingDownloads != null ) {
								pendingDownloads.remove(fileName);
								if ( pendingDownloads.isEmpty() ) {
									pendingDownloads = null;
								}
							}
							--activeDownloads;
							if ( activeDownloads <= 0 ) {
								activeDownloads = 0;
								// Once all downloads have completed, save the cache so that individual
								// downloads don't trigger saving all the time.
								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Registers the outgoing map under its name so that a later switchToFile back to it finds it
	 * in the registry instead of reloading, and then starts saving it.
	 */
	private void saveCurrent() {
		registerCache( currentFileName, cache );
		saveCache(currentFileName);
	}

	/**
	 * Saves the current map under whatever name is given, which for SAVE_CACHE may differ from
	 * currentFileName.
	 */
	private void saveCache(String fileName) {
		startSaving(fileName, cache);
	}

	/**
	 * Null, empty, or already-loading names are ignored. loadingFileName is set before the loader
	 * starts so that a repeated request is rejected at once. The result comes back through
	 * AudioCacheLoaderReceiver.
	 */
	final void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.garvaro.extra.FILENAME", fileName);

				loadingFileName = fileName;
				startService(intent);

				// The fileName queued is the one that was just sent to the loader now.
				if (fileName.equals(queuedFileName)) {
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Only one name is tracked in savingFileName, so starting a save for another file makes the
	 * receiver ignore the earlier file's result. A second save of the same file is refused until a
	 * result for it arrives.
	 */
	private void startSaving(String fileName, AudioCacheMap map ) {
		if (fileName != null && fileName.length() > 0 && map != null) {
			if (!fileName.equals(savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);

				// Attach the cache to the saver through the cache registry.
				registerCache(fileName, map );

				intent.putExtra("com.garvaro.extra.FILENAME", fileName);

				savingFileName = fileName;
				// Taken before the saver starts, so any change made during the write is later than
				// this time and stays unsaved.
				savingStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent );
			}
		}
	}

	/**
	 * With no registered map for the name, a fresh empty map becomes current at once, is
	 * registered, and is filled asynchronously through loadFile. Items added meanwhile live in
	 * that map. With a registered map, this service's listeners are attached to it, and when
	 * mergeCurrent is set the current map is merged into it. Merging happens only when the
	 * registered map is a different object from the current one.
	 */
	private void switchToFile(String fileName, boolean mergeCurrent ) {
		AudioCacheMap audioCache = getCache(fileName);
		if ( audioCache == null ) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener );
			cache.statusListener = cacheStatusListener;
			registerCache(fileName, cache);
			loadFile( fileName );
		}
		else {
			audioCache.deleteListener = deleteListener;
			audioCache.statusListener = cacheStatusListener;
			// Merge the previous cache into the registered one.
			if ( mergeCurrent ) {
				if (cache != null && audioCache != cache) {
					audioCache.merge( cache );
				}
			}
			cache = audioCache;
		}

		// Set after the map is switched, so receivers compare against the new name only once cache
		// already points at its map.
		currentFileName = fileName;
	}

	// Broadcasts the result of deleting a cached file.
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
		@Override
		public void onDeleted( String fileName, String filePath, boolean success ) {
			if ( success ) {
				broadcastDeleted(fileName, filePath);
			}
			else {
				broadcastErrorMessage(fileName, getString( R.string.unable_to_delete_file, filePath ));
			}
		}
	};

	// The cache contains a list of all known files and their statuses.
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener );

	/**
	 * Bridges map status changes outward: the timestamp makes hasUnsavedChanges true, every change
	 * is broadcast, and the optional statusListener is notified when one is set.
	 */
	private AdController.StatusListener cacheStatusListener = new AdController.StatusListener() {
		@Override
		public void onItemStatusChanged( String fileName, CacheItem.State status ) {
			// Status changes occur during downloads, etc.
			lastChangeTime = System.currentTimeMillis();
			broadcastAudioCacheStatus(fileName, status);
			if ( statusListener != null ) {
				statusListener.onItemStatusChanged(fileName, status);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder holding this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * LocalBroadcastManager delivers only within this app's process, and all receivers and
	 * broadcasts here go through it.
	 */
	LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26. The id "audio_cache" must match the one used in
		// getNotificationBuilder. Low importance, no badge, lights or vibration, and hidden on the
		// lock screen keep the download notice quiet.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW );
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing or shared EMPTY map with a private one before the status listener is
		// attached.
		if ( cache == null || cache == AudioCacheMap.EMPTY ) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener );
		}
		cache.statusListener = cacheStatusListener;

		if ( downloaderReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.garvaro.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garvaro.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garvaro.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garvaro.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garvaro.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null ) {
				broadcastManager.registerReceiver(downloaderReceiver, filter );
			}

		}
		if ( saverReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.garvaro.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.garvaro.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.garvaro.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null ) {
				broadcastManager.registerReceiver(saverReceiver, filter );
				// No save or load can be in progress for a newly created instance, so both
				// tracking names start empty.
				savingFileName = "";
			}
		}
		if ( loaderReceiver == null ) {
			{
				IntentFilter filter = new IntentFilter("com.garvaro.AudioCacheLoader.broadcast.LOADED");
				filter.addAction("com.garvaro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
				filter.addAction("com.garvaro.AudioCacheLoader.broadcast.CANCELLED");
				filter.addAction("com.garvaro.AudioCacheLoader.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);

				loaderReceiver = new AudioCacheLoaderReceiver();
				if ( loaderReceiver != null ) {
					broadcastManager.registerReceiver(loaderReceiver, filter );
					loadingFileName = "";
				}
			}
		}

		if ( updaterReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.garvaro.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.garvaro.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.garvaro.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( updaterReceiver != null ) {
				broadcastManager.registerReceiver(updaterReceiver, filter );
			}

		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Handles results from AudioCacheUpdater, which was started for downloads tagged with a cache
	 * file other than the current one. KEY and PATH are the extras set when the updater intent was
	 * built. SAVED mirrors the DOWNLOADED handling, while CANCELLED and ERROR only settle the
	 * download count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.garvaro.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
				String fileName = intent.getStringExtra("com.garvaro.extra.KEY");
				if (fileName != null && fileName.length() > 0) {
					String path = intent.getStringExtra("com.garvaro.extra.PATH");

					if ( intent.getBooleanExtra("com.garvaro.extra.AUTOPLAY", false) ) {
						// Broadcasting could be delayed and a new file loaded before the
						// media player initializes, so we send an explicit intent when there
						// is an autoplay request.
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvaro.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Unlike FileDownloaderReceiver there is no isCurrent test, so only names
					// still in the pending set lower the counter.
					boolean isDownload = isPendingDownload(fileName);
					if ( pendingDownloads != null ) {
						pendingDownloads.remove(fileName);
						if ( pendingDownloads.isEmpty() ) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(fileName, path);
					if (isDownload) {
						--activeDownloads;
						if ( activeDownloads <= 0 ) {
							activeDownloads = 0;
							// Once all downloads have completed, save the cache so that individual
							// downloads don't trigger saving all the time.
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ( "com.garvaro.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
				String fileName = intent.getStringExtra("com.garvaro.extra.KEY");
				if (fileName != null && fileName.length() > 0) {
					// Update the download count.
					boolean isPendingDownload = isPendingDownload(fileName);
					if ( isPendingDownload ) {
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(fileName);
							if ( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}
						// The pre-decrement lowers the count before the comparison, so a count of
						// 1 reaches 0 and ends the foreground state.
						if ( --activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ( "com.garvaro.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
				String fileName = intent.getStringExtra("com.garvaro.extra.KEY");
				if (fileName != null && fileName.length() > 0) {
					boolean isPendingDownload = isPendingDownload(fileName);
					if ( isPendingDownload ) {
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(fileName);
							if ( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}
						if ( --activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Receivers are removed first so that no broadcast touches the map during teardown. The final
	 * save is still started, but its SAVED result is no longer received by this instance. After
	 * cache is nulled, the public getters return their empty defaults.
	 */
	@Override
	public void onDestroy() {
		if ( downloaderReceiver != null ) {
			broadcastManager.unregisterReceiver(downloaderReceiver );
			downloaderReceiver = null;
		}
		if ( saverReceiver != null ) {
			broadcastManager.unregisterReceiver(saverReceiver );
			saverReceiver = null;
			savingFileName = "";
		}
		if ( loaderReceiver != null ) {
			broadcastManager.unregisterReceiver(loaderReceiver );
			loaderReceiver = null;
			loadingFileName = "";
		}
		if ( updaterReceiver != null ) {
			broadcastManager.unregisterReceiver(updaterReceiver );
			updaterReceiver = null;
		}

		saveIfChanged();
		if ( cache != null ) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	/**
	 * Dispatches on the intent's action. START_NOT_STICKY means the system does not recreate the
	 * service after killing it unless new start requests arrive.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		// Starting the service with this action only creates it if needed; nothing else is done.
		if ( action.equals( "com.garvaro.AudioCache.action.SET_ITEM" ) ) {
			// Just return at the end.
		}
		else if ( action.equals( "com.garvaro.AudioCache.action.SAVE_CACHE" ) ) {
			String fileName = intent.getStringExtra("com.garvaro.extra.FILENAME");
			// Falls back to the current file name. If both names are empty, startSaving ignores
			// the request.
			if ( ( fileName == null || fileName.length() == 0 ) && currentFileName != null && currentFileName.length() > 0 ) {
				fileName = currentFileName;
			}

			boolean saveOnlyIfChanged = intent.getBooleanExtra("com.garvaro.extra.ONLY_IF_CHANGED", false );
			// With ONLY_IF_CHANGED set and nothing changed since the last confirmed save, no save
			// is started.
			if ( saveOnlyIfChanged && !hasUnsavedChanges() ) {
				// Do not save...
			}
			else {
				saveCache(fileName);
			}
		}
		else if ( action.equals( "com.garvaro.AudioCache.action.LOAD_CACHE" ) ) {
			String fileName = intent.getStringExtra("com.garvaro.extra.FILENAME");
			if ( ( fileName == null || fileName.length() == 0 ) && currentFileName != null && currentFileName.length() > 0 ) {
				fileName = currentFileName;
			}

			loadFile(fileName);
		}
		else if ( action.equals( "com.garvaro.AudioCache.action.DOWNLOAD" ) ) {
			String fileName = intent.getStringExtra("com.garvaro.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra( "com.garvaro.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra( "com.garvaro.extra.AUTOPLAY", false );
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvaro.extra.AUTOPLAY_INTENT");
			download(fileName, overwrite, autoplay, autoplayIntent);
		}
		else if ( action.equals( "com.garvaro.AudioCache.action.DELETE" ) ) {
			String fileName = intent.getStringExtra("com.garvaro.extra.FROM_URI");
			removeCachedFile(fileName);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Acts only on results whose FILENAME equals savingFileName, so outcomes of superseded saves
	 * are dropped. Each of the three outcomes clears savingFileName and then starts any queued
	 * load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.garvaro.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
				String fileName = intent.getStringExtra("com.garvaro.extra.FILENAME" );
				if ( fileName != null && fileName.equals(savingFileName) ) {
					// Marks when the confirmed save started; hasUnsavedChanges compares it with
					// lastChangeTime, so changes made while the saver wrote still count.
					lastSavedTime = savingStartTime;
					broadcastCacheSaved(fileName);
					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0) {
						// loadFile clears the queued name when it sends it. The extra clear below
						// also covers the case where loadFile ignores the name because it is
						// already loading.
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ( "com.garvaro.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
				String fileName = intent.getStringExtra("com.garvaro.extra.FILENAME" );
				if ( fileName != null && fileName.equals(savingFileName) ) {
					broadcastCancelled(fileName);
					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ( "com.garvaro.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
				String fileName = intent.getStringExtra("com.garvaro.extra.FILENAME" );
				if ( fileName != null && fileName.equals(savingFileName) ) {
					broadcastError();
					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results for two kinds of request: plain loads started by loadFile, and merge
	 * loads started by mergeAndDelete, which carry MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.garvaro.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
				// Switch to the loaded cache file.
				String fileName = intent.getStringExtra("com.garvaro.extra.FILENAME" );
				if ( fileName != null && fileName.length() > 0 ) {
					// Merge case: the map loaded for another file, found in the registry, takes in
					// the current map and then becomes the current map under currentFileName. Its
					// source file is deleted and flagged not found, and its registry entry is
					// dropped. loadingFileName is not touched, since mergeAndDelete never sets it.
					if ( intent.getBooleanExtra("com.garvaro.extra.MERGE_AND_DELETE", false ) ) {
						// Merge the loaded cache into the current one, then delete its file.
						if ( fileName.length() > 0 && !fileName.equals(currentFileName) ) {
							AudioCacheMap audioCache = getCache( fileName );
							if ( audioCache != null ) {
								if (audioCache != null) {
									audioCache.deleteListener = deleteListener;
									audioCache.statusListener = cacheStatusListener;
									if (audioCache != cache && cache != null) {
										audioCache.merge(cache);
									}
									cache = audioCache;
									registerCache( currentFileName, cache );
								}
								File cacheFile = getFileStreamPath(fileName);
								String filePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									// Delete the merged cache file.
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean success) {
											// Do not broadcast deletion event or update the cache.
										}
									}).execute(filePath);
								}
								// The flag makes mergeAndDelete skip this file from now on, even
								// if deletion of the file has not yet finished.
								markNotFound(AudioCacheService.this, fileName);
								if ( fileName.length() > 0 && cacheRegistry != null ) {
									cacheRegistry.remove( fileName );
								}

								// Marks the merged state as unsaved so the next saveIfChanged
								// writes it under the current name.
								lastChangeTime = System.currentTimeMillis();

								broadcastLoaded(fileName);
							}
						}
					}
					else
					if ( fileName.equals(currentFileName) ) {
						// mergeCurrent is true, so items gathered while the file was loading are
						// merged into the loaded map.
						switchToFile(fileName, true );

						if ( fileName.equals(queuedFileName) ) {
							queuedFileName = "";
						}

						// Marks the merged result as unsaved, because the map now holds more than
						// the file it was loaded from.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			}
			else if ( "com.garvaro.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
				String fileName = intent.getStringExtra("com.garvaro.extra.FILENAME" );
				if ( fileName != null && fileName.equals(loadingFileName) ) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ( "com.garvaro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
				String fileName = intent.getStringExtra("com.garvaro.extra.FILENAME" );
				// For a merge request, a missing file is only flagged so it is not requested
				// again; for a plain load, an error is broadcast only if the name matches the load
				// in progress.
				if ( intent.getBooleanExtra("com.garvaro.extra.MERGE_AND_DELETE", false ) ) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else if ( fileName != null && fileName.equals(loadingFileName) ) {
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ( "com.garvaro.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
				String fileName = intent.getStringExtra("com.garvaro.extra.FILENAME" );
				// Errors from merge loads are ignored entirely.
				if ( ! intent.getBooleanExtra("com.garvaro.extra.MERGE_AND_DELETE", false ) ) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Example: a save starts at 1000 ms, a status change happens at 1500, and SAVED sets
	 * lastSavedTime to 1000; since 1500 > 1000 the cache is still unsaved.
	 */
	private boolean hasUnsavedChanges() {
		// True only when a status change or a load came after the last confirmed save started.
		// Both times start at 0, so a service with no changes never saves.
		return lastChangeTime > lastSavedTime;
	}

	/**
	 * Optional external listener that cacheStatusListener forwards to; while it is null, changes
	 * are only broadcast.
	 */
	private AdController.StatusListener statusListener;

	/**
	 * This and the lookups below delegate to the current map and return empty defaults
	 * (CacheItem.empty(), false or "") once onDestroy has nulled it.
	 */
	public final CacheItem getItem(String fileName ) {
		if ( cache != null ) {
			return cache.getItem(fileName);
		}
		else {
			return CacheItem.empty();
		}
	}

	public final boolean containsItem(String fileName ) {
		if ( cache != null ) {
			return cache.contains(fileName);
		}
		else {
			return false;
		}
	}

	public final boolean isCached(String fileName)
	{
		if (cache != null)
		{
			return cache.isCached(fileName);
		}
		else
		{
			return false;
		}
	}

	public final String getFilePath( String fileName) {
		if ( cache != null ) {
			return cache.getFilePath(fileName);
		}
		else {
			return "";
		}
	}

	public final String getFileName( String fileName ) {
		if ( cache != null ) {
			return cache.getFileName(fileName);
		}
		else {
			return "";
		}
	}


	/**
	 * Returns true when the URI is already pending, already cached with its file present, or a
	 * download was started. It returns false for a null map, a null or empty URI, or when no
	 * network is available. The pending check runs first and is null-safe.
	 */
	public final boolean download( String fileURI, boolean overwriteFile, boolean autoplay, PendingIntent autoplayIntent ) {
		if ( isPendingDownload(fileURI) ) {
			return true;
		}

		if (cache != null && fileURI != null && fileURI.length() > 0) {
			// An item marked cached whose file no longer exists falls through and is downloaded
			// again.
			if (!overwriteFile && cache.isCached(fileURI)) {
				String toPath = cache.getFilePath(fileURI);
				if (new File(toPath).exists()) {
					cache.setStatus(fileURI, CacheItem.State.READY);
					broadcastAlreadyInCache(fileURI, toPath);
					return true;
				}
			}

			if (NetworkUtils.isAvailable()) {
				// Shown before the downloader starts so the service is in the foreground while
				// downloading. This call also raises activeDownloads by one.
				showForegroundNotification(
					getNotificationBuilder()
						.setContentText("")
						.build());

				cache.setStatus(fileURI, CacheItem.State.QUEUED);

				// Make sure the cache directory exists...

				File folder = new File(cache.getFolder());
				// The result of mkdirs is not checked; it is false both on failure and when the
				// folder already exists.
				folder.mkdirs();

				String filePath = cache.createFilePath(fileURI);
				cache.setFilePath(fileURI, filePath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.garvaro.extra.FROM_URI", fileURI);
				intent.putExtra("com.garvaro.extra.TO_PATH", cache.getFilePath(fileURI));
				intent.putExtra("com.garvaro.extra.ACCEPT_HEADER", "audio/*" );

				// FileDownloader passes on the autoplay flag.
				intent.putExtra("com.garvaro.extra.AUTOPLAY", autoplay );

				// Returned by the downloader in its broadcasts, where it decides isCurrent.
				intent.putExtra("com.garvaro.extra.AUDIO_CACHE_FILENAME", currentFileName);

				intent.putExtra("com.garvaro.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null) {
					intent.putExtra("com.garvaro.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				// overwriteFile only decides whether the cached-file check above is skipped; the
				// downloader always receives false here.
				intent.putExtra("com.garvaro.extra.OVERWRITE", false);

				// Responses with these MIME types are rejected.
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.garvaro.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

				startService(intent);

				// The set ignores duplicates, so the DOWNLOADING broadcast adding the same name
				// again has no effect.
				addPendingDownload(fileURI);

				return true;
			}
		}

		return false;
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public final boolean downloadFile(String fileURI )
	{
		return download( fileURI, false, false, null );
	}

	/**
	 * Returns true whenever the item is marked cached, even though deletion runs asynchronously
	 * and may still fail. A missing file is just unmarked, and an empty path leaves the item
	 * unchanged.
	 */
	public final boolean removeCachedFile(final String fileURI )
	{
		boolean handled = false;

		if (cache != null && fileURI != null && fileURI.length() > 0 ) {
			if (cache.isCached(fileURI)) {
				handled = true;
				final String filePath = cache.getFilePath(fileURI);
				if ( filePath != null && filePath.length() > 0 ) {
					if ( new File( filePath ).exists() ) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									cache.setCached(fileURI, false);
									cache.setStatus(fileURI, CacheItem.State.READY);
									broadcastDeleted(fileURI, filePath);
								} else {
									broadcastErrorMessage(fileURI, getString( R.string.unable_to_delete_file, filePath ));
								}
							}
						}).execute(filePath);
					}
					else {
						cache.setCached(fileURI, false);
						cache.setStatus(fileURI, CacheItem.State.READY);
					}
				}
			}
		}

		return handled;
	}

	/**
	 * Only sends the request; the item's status and the download count change when the downloader
	 * answers with its CANCELLED broadcast.
	 */
	public final void cancelDownload(String fileURI)
	{
		if (cache != null)
		{
			if (fileURI != null && fileURI.length() > 0)
			{
				// Only cancel a download if is actually QUEUED or DOWNLOADING.
				CacheItem.State status = cache.getStatus(fileURI);
				if (status == CacheItem.State.QUEUED ||
						status == CacheItem.State.DOWNLOADING)
				{
					Intent intent = new Intent("com.garvaro.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.garvaro.extra.FROM_URI", fileURI);

					// Pass along the timestamp with the cancellation request.
					intent.putExtra("com.garvaro.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.garvaro.extra.AUDIO_CACHE_FILENAME", currentFileName);

					startService(intent);
				}
			}
		}
	}

	/**
	 * Every receiver filter in this class adds CATEGORY_DEFAULT, and an intent matches a filter
	 * only if all of the intent's categories are in it.
	 */
	private Intent createBroadcastMessageIntent()
	{
		Intent intent = new Intent();
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	private void broadcastAudioCacheStatus(String fileName, CacheItem.State status) {
		Intent intent = createBroadcastMessageIntent();
		intent.setAction("com.garvaro.AudioCache.broadcast.STATUS_CHANGE");
		// Sent as the enum constant's name, for example "DOWNLOADED", so receivers compare
		// strings.
		intent.putExtra("com.garvaro.extra.STATUS", status.name());
		intent.putExtra("com.garvaro.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded( String fileName, String path ) {
		Intent intent = createBroadcastMessageIntent();
		intent.setAction("com.garvaro.AudioCache.broadcast.DOWNLOADED");
		intent.putExtra("com.garvaro.extra.FROM_URI", fileName);
		intent.putExtra("com.garvaro.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading( String fileName, String path ) {
		Intent intent = createBroadcastMessageIntent();
		intent.setAction("com.garvaro.AudioCache.broadcast.DOWNLOADING");
		intent.putExtra("com.garvaro.extra.FROM_URI", fileName);
		intent.putExtra("com.garvaro.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache( String fileName, String path ) {
		Intent intent = createBroadcastMessageIntent();
		intent.setAction("com.garvaro.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.putExtra("com.garvaro.extra.FROM_URI", fileName);
		intent.putExtra("com.garvaro.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted( String fileName, String path ) {
		Intent intent = createBroadcastMessageIntent();
		intent.setAction("com.garvaro.AudioCache.broadcast.DELETED");
		intent.putExtra("com.garvaro.extra.FROM_URI", fileName);
		intent.putExtra("com.garvaro.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded( String fileName ) {
		Intent intent = createBroadcastMessageIntent();
		intent.setAction("com.garvaro.AudioCache.broadcast.LOADED");
		intent.putExtra("com.garvaro.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCacheSaved( String fileName ) {
		Intent intent = createBroadcastMessageIntent();
		intent.setAction("com.garvaro.AudioCache.broadcast.SAVED");
		intent.putExtra("com.garvaro.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shares its action with broadcastErrorMessage but has an empty FILE extra and no
	 * ERROR_MESSAGE, so listeners cannot tie it to an item.
	 */
	final void broadcastError() {
		Intent intent = createBroadcastMessageIntent();
		intent.setAction("com.garvaro.AudioCache.broadcast.ERROR");
		intent.putExtra("com.garvaro.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage( String fileName, String error ) {
		Intent intent = createBroadcastMessageIntent();
		intent.setAction("com.garvaro.AudioCache.broadcast.ERROR");
		intent.putExtra("com.garvaro.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.garvaro.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled( String fileName ) {
		Intent intent = createBroadcastMessageIntent();
		intent.setAction("com.garvaro.AudioCache.broadcast.CANCELLED");
		intent.putExtra("com.garvaro.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Built once with the "audio_cache" channel id created in onCreate. setOnlyAlertOnce stops
	 * each progress update from alerting again, and setOngoing keeps the notice from being swiped
	 * away.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if ( notificationBuilder == null ) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * fileName must be non-null, because length() is called on it directly. Choosing the current
	 * name does nothing. With no current name, the map gathered so far is merged into the selected
	 * file's map. Otherwise the current map is saved under its name and the switch happens without
	 * a merge. With a null map, after onDestroy, it switches without a merge.
	 */
	public final void selectCache(String fileName) {
		if (fileName.length() > 0) {
			if ( cache != null ) {
				if (!fileName.equals(currentFileName)) {
					if (currentFileName == null || currentFileName.length() <= 0) {
						switchToFile(fileName, true );
					} else {
						saveCurrent();
						switchToFile(fileName, false);
					}
				}
			}
			else {
				switchToFile(fileName, false);
			}
		}
	}

	/**
	 * fileName must be non-null. Files flagged not found and the current file are skipped.
	 * loadingFileName is not set, so several merge loads can run at once; the results arrive in
	 * AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
	 */
	public final void mergeAndDelete(String fileName ) {
		if ( fileName.length() > 0 ) {
			if ( !isNotFound( this, fileName ) && !fileName.equals( currentFileName ) ) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.garvaro.extra.FILENAME", fileName);
				intent.putExtra("com.garvaro.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Empty string when there is no map.
	 */
	public final String getCacheFolder() {
		String cacheFolder = "";
		if ( cache != null ) {
			cacheFolder = cache.getFolder();
		}

		return cacheFolder;
	}

	public final void setProgress( String fileURI, int progress ) {
		if ( cache != null ) {
			cache.setProgress( fileURI, progress );
		}
	}

	public final void setProgressAndStatus( String fileURI, int progress, CacheItem.State status ) {
		if ( cache != null ) {
			cache.setProgressAndStatus( fileURI, progress, status );
		}
	}

	public final void onStatusChanged( String fileURI, CacheItem.State status ) {
		if ( cache != null ) {
			cache.setStatus( fileURI, status );
		}
	}

	/**
	 * The success flag is stored directly as the item's cached state, so false marks the item as
	 * not cached.
	 */
	public final void setCompleted( String fileURI, boolean success ) {
		if ( cache != null ) {
			cache.setCached( fileURI, success );
		}
	}

}
