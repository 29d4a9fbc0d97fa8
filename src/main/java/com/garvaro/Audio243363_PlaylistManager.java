/*
 * An IntentService that loads, expands and saves playlists on its worker thread and tells the rest
 * of the app how each step went. Each step stores a status name in shared preferences and sends
 * local broadcasts, so other components can check progress through the static readStatus and is*
 * helpers. Load, expand and save intents run one after another in onHandleIntent. A cancel intent
 * is handled in onStartCommand instead, which sets flags that the running work checks. Across
 * service instances, the static currentPlaylist links the steps: a successful load sets it, expand
 * reads and replaces it, and save writes it.
 */
package com.garvaro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243363_PlaylistManager extends IntentService
{
	public Audio243363_PlaylistManager() 
	{
		// The name given to the superclass labels the worker thread that runs onHandleIntent.
		super("Audio243363_PlaylistManager");
	}

	/**************************************************************************/
	static final String ACTION_PREFIX = "com.garvaro.Audio243363.PlaylistManager.";
	static final String EXTRA_PREFIX = "com.garvaro.PlaylistManager.";
	/**
	 * Names the preferences file, whose only key written here is "STATUS".
	 */
	static final String PREFERENCES_NAME = "com.garvaro.Audio243363.PlaylistManager";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Age limit in milliseconds for a loaded file; loadPlaylist applies it only when it is greater
	 * than zero.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * The four resource-ID extras must name string-array resources; expand reads each one with
	 * getStringArray.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static public String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * This is volatile because onStartCommand and onDestroy run on the main thread and change the
	 * loader's state while the worker thread may be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader; // this is set in loadPlaylist() and savePlaylist()
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * This is static so the playlist outlives the service instance, which stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a cancel intent sets this flag; load checks it after loading and expand checks it
	 * before building.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns a playlist only when the file loads and is fresh enough; in every other case it
	 * returns null and leaves the reason in status. If the loader ends cancelled or stopped,
	 * status stays LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if(playlistLoader != null)
		{
			try
			{
				// The time is taken before the load starts, so the file's age is measured from the
				// start of the request.
				long when = System.currentTimeMillis();

				playlistLoader.load(this, playlistFilename);
				
				if(playlistLoader.isCancelled() || playlistLoader.isStopped())
				{
					return playlist;
				}
				else
				{
					// For example, with maxAge 86400000 and a timestamp two days before when, age
					// is 172800000, which exceeds maxAge, so the result is STALE and nothing is
					// read. A timestamp later than when gives a negative age, which also counts as
					// stale.
					long age = when - playlistLoader.timestamp;
					
					if(maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**************************************************************************/
	
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio243363_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		// Because this puts 0L here, the one-day default in onHandleIntent applies only to load
		// intents built elsewhere.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // files older than this are reported stale; 0 means no age limit
		return i;
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus state = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if(settings != null) 
		{
			String key = "STATUS";
			
			if(settings.contains(key))
			{
				String statusString = settings.getString(key, PlaylistStatus.UNKNOWN.name());
				state = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return state;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**************************************************************************/
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null or empty filename, or an IOException all reach the ERROR_SAVING
		// path below; only a successful write returns early.
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if(playlistLoader == null)
			{
				return;
			}
			
			try
			{
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError leaves out the filename extra when it is null.
		broadcastError(filename, null);	
	}
	
	/**************************************************************************/
	
	private void setStatus(PlaylistStatus newState) 
	{
		// The field is updated first because the broadcast methods read status to fill
		// EXTRA_STATUS.
		status = newState;
		
		writeStatus("STATUS", newState);
	}

	private void writeObject(String key, String value) 
	{
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(settings != null) 
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if(editor != null) 
			{
				editor.putString(key, value);
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void writeStatus(String key, PlaylistStatus newStatus) 
	{
		writeObject(key, newStatus.name());
	}

	/**************************************************************************/
	
	static final String BROADCAST_ACTION_PREFIX = "com.garvaro.Audio243363.PlaylistManager.";
	static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";	
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * On success this makes the playlist current and sends its id. On failure it sends the status
	 * name (STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader stopped) so receivers can
	 * tell why nothing loaded.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if(playlist != null)
		{
			Intent broadcast = new Intent();

			broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);

			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
		else
		{
			Intent broadcast = new Intent();

			broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);

			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			broadcast.putExtra(EXTRA_STATUS, status.name());

			broadcast.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ACTION_ERROR);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name lets receivers tell a cancellation from a load, expand or save error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**************************************************************************/
	
	static boolean isLoading(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts here and in isSaving, so both return true during an expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}

	/**************************************************************************/
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast method uses broadcastManager, and onCreate runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// The loader is not marked cancelled while status is SAVING.
		if(status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if(playlistLoader.isLoading() || playlistLoader.isSaving())
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}	

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null) 
		{
			String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) 
			{
				// LOADING is stored before the filename is checked, so readers see the request as
				// started right away.
				setStatus(PlaylistStatus.LOADING);
				
				//get the name of the playlist file
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is the default when the intent carries no max age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if(playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(playlistFilename, maxAge);
				
				// A cancellation from any source turns the outcome into CANCELLED_LOADING, and
				// that replaces the loaded or not-loaded broadcast.
				if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				broadcastPlaylistLoaded(playlist, playlistFilename);
			}
			else if(ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// A local copy keeps this expansion on one playlist even if setCurrentPlaylist is
				// called at the same time.
				Playlist activePlaylist = currentPlaylist;
				
				if(activePlaylist != null)
				{
					String playlistId = activePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylistAfterExpanding = false;
					
					// A null filename passes this test; if the save flag is then set, savePlaylist
					// rejects the null and reports ERROR_SAVING.
					if(!"".equals(playlistFilename))
					{
						savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, activePlaylist.id);
						return;
					}
					else if(activePlaylist != null)
					{
						Resources resources = getResources();

						if(resources != null)
						{
							playlistExpander = new Playlist.PlaylistBuilder(activePlaylist.id, activePlaylist.name);
							
							if(playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.files = activePlaylist.files; // copy the current track data over
								playlistExpander.descriptions = activePlaylist.descriptions;
								playlistExpander.titles = activePlaylist.titles;
								playlistExpander.trackTypes = activePlaylist.trackTypes;
								
								playlist = playlistExpander.setTrackData(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// If the expander was cancelled during the build, the result is dropped and
					// CANCELLED_EXPANDING is reported instead.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
						return;
					}
					
					if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before the broadcast
						// and before the playlist is saved.
						AudioService.onPlaylistExpanded(playlist);

						if(playlist != null)
						{
							Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);

							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist becomes current after AudioService has been
							// notified with it.
							currentPlaylist = playlist;
							
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}

						if(savePlaylistAfterExpanding)
						{
							// The save goes to the filename that came with the expand intent, not
							// a separate save intent.
							savePlaylist(playlist, playlistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) 
			{
				// savePlaylist sets SAVING again when its arguments are valid; setting it here
				// also marks the invalid-argument case before ERROR_SAVING replaces it.
				setStatus(PlaylistStatus.SAVING);
				
				String playlistFilenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, playlistFilenameToSave);
			}
			else if(ACTION_CANCEL.equals(action)) 
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}//onHandleIntent 

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent != null)
		{
			// Cancel is handled here because onStartCommand runs on the main thread as soon as the
			// intent arrives. In onHandleIntent it would wait until the work it is meant to stop
			// had finished.
			if(ACTION_CANCEL.equals(intent.getAction())) 
			{
				cancelled = true;
				
				if(playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;				
				}
				
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels a running loader or
				// expander again.
				stopSelf();
			}
		}
		
		// The superclass still queues the cancel intent, so it later reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
