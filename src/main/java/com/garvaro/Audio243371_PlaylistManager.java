/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Progress is kept in the volatile status
 * field and also written to private shared preferences, so the static query helpers can read it
 * without a running instance. The static current playlist links the steps: a successful load or
 * expansion installs it, and expand and save work on it, so a load (or setCurrentPlaylist) must
 * come first. Cancel intents are handled in onStartCommand on the main thread. There they set
 * volatile flags on the in-flight loader or builder, which the worker thread checks.
 */
package com.garvaro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// PlaylistManager handles loading and saving of a single playlist
// as well as expanding an existing playlist into a new playlist
// with title, description or other info added to each track.
// NOTE: PlaylistManager is considered private for this package/app
// (use AudioService as the interface)
//
// Example of the use of IntentService to perform "in the background"
// processing (loading, expanding, saving) to avoid blocking the
// main thread (and hence the UI), yet also allow for immediate cancellation
// of the above when triggered by the main thread.
public class Audio243371_PlaylistManager extends IntentService {

    // Status information exposed for use by other services/activities

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reads the status that updateStatus last persisted, so it works from any component with a
     * context. Returns UNKNOWN when the key was never written or the preferences are unavailable.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefsRead = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefsRead != null && prefsRead.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefsRead.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    /**
     * For example, LOADING or EXPANDING gives true, while FRESH, STALE or SAVED gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING counts here as well, since an expansion can end by saving its result when the
     * intent asks for it.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so it outlives single intents and service instances. It is written by
     * broadcastSuccess, broadcastExpanded and setCurrentPlaylist, and read by the expand and save
     * handlers.
     */
    private static Playlist currentPlaylist;

    // Name of the shared preferences holding the status

    private static final String PREFS_NAME = "com.garvaro.Audio243371.PlaylistManager";

    // Intent actions that this service responds to (prefix with class name)

    private static final String ACTION_LOAD = "action.LOAD";
    /**
     * Actions and broadcast names are compared only after getPrefix() is prepended, for example
     * "com.garvaro.Audio243371.PlaylistManager.action.EXPAND".
     */
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";

    // Intent broadcasts that can be watched for (prefix with class name)

    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    // Extras (parameters) that can be passed in along with an intent

    private static final String EXTRA_FILENAME = "com.garvaro.PlaylistManager.extra.FILENAME";
    /**
     * In milliseconds. A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvaro.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.garvaro.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garvaro.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvaro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvaro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.garvaro.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvaro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.garvaro.PlaylistManager.extra.STATUS";

    // In-built constants

    private static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    // File read/write objects

    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile. No
     * code here resets it, so once set it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    // Builder object to add info to playlist tracks

    private volatile Playlist.PlaylistBuilder playlistBuilder;

    // Broadcast helper object

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    //*********************************
    // Helper methods for interface (AudioService)
    //*********************************

    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service. Its zero max age means a load started this
        // way accepts a file of any age.
        Intent intent = new Intent(context, Audio243371_PlaylistManager.class);
        intent.setAction(getPrefix() + ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns whatever the last load, expansion or setCurrentPlaylist installed, or null before
     * any of them.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers install the playlist that a later save or expand intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Receivers and callers must use this full prefix plus the short action or broadcast name, or
     * the string comparisons in this class will not match.
     */
    public static String getPrefix() {
        return "com.garvaro.Audio243371.PlaylistManager.";
    }

    //*********************************
    // Constructor
    //*********************************

    public Audio243371_PlaylistManager() {

        // The name given to the worker thread that IntentService creates.
        super("Audio243371_PlaylistManager");
    }

    //*****************************************
    // Lifecycle methods for IntentService
    //*****************************************

    @Override
    public void onCreate() {

        super.onCreate();

        // Obtained once here because every broadcast helper sends through it. Local broadcasts
        // stay inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel any ongoing actions

        if (status != PlaylistStatus.SAVING) {
            // While saving, the loader is left alone so the write can run to completion. Otherwise
            // a loader that is still loading or saving is marked CANCELLED.
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only a builder that has not finished is cancelled. A completed one is left as it is.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if ((getPrefix() + ACTION_LOAD).equals(action)) {
                // The status becomes LOADING before the filename is checked, so queries see
                // activity at once. A null or empty name ends as ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to the one-day limit when the sender did not supply a max age.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Any of the three cancel signals takes precedence over the result, so the
                    // outcome is CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Reaching this point means loadPlaylist already set STALE, NOT_FOUND or
                        // ERROR_LOADING, or left LOADING if the loader stopped. That status
                        // travels in the extra so receivers can tell these cases apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        // Installs the loaded playlist as current and then announces it.
                        broadcastSuccess(playlist, filename);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getPrefix() + ACTION_EXPAND).equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // This local variable shadows the static field of the same name for the rest of
                // this branch.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The source playlist's ID is kept so that failure broadcasts can name it.
                    String currentPlaylistID = currentPlaylist.id;
                    // A missing resource ID extra reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the filename is not empty. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING for
                    // it.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived while earlier intents were running skips the expansion
                    // entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        expandedPlaylist = (currentPlaylist != null) ? expandPlaylist(currentPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null;
                    }
                    // A cancel that arrived during the build is seen through the builder's own
                    // flag and reported before any result is used.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The static current
                        // playlist is replaced by the expanded one only inside broadcastExpanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an ID.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getPrefix() + ACTION_SAVE).equals(action)) {
                // Saves whatever playlist is current right now. A null playlist or an empty
                // filename yields ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if ((getPrefix() + ACTION_CANCEL).equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. This lets a
            // cancel reach the job in progress, whereas onHandleIntent would only see it after
            // that job finishes.
            if ((getPrefix() + ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                // Stopping leads to onDestroy, which also cancels any unfinished loader or
                // builder.
                stopSelf();
            }
        }
        // The superclass queues every intent for the worker thread, cancel intents included, and
        // onHandleIntent then ignores those.
        return super.onStartCommand(intent, flags, startId);
    }

    //*********************************
    // Load methods
    //*********************************

    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {

        Playlist playlist = null;
        // Kept in the field so a cancel or onDestroy can mark this loader as cancelled while load
        // runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;
        try {
            // The time is taken before loading. For example, a timestamp of 1000 and now at
            // 86,402,000 gives an age of 86,401,000, which is over a one-day limit of 86,400,000,
            // so the result is STALE.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            // Check if file did *not* load
            if (playlistLoader.isCancelled() || playlistLoader.isStopped())
                return null;

            long fileAgeInMillisecs = now - playlistLoader.timestamp;
            // A negative age means the file's timestamp lies after now, and that is treated as
            // stale too.
            if (maxAgeInMillisecs > 0 && (fileAgeInMillisecs < 0 || fileAgeInMillisecs > maxAgeInMillisecs)) {
                updateStatus(PlaylistStatus.STALE);
                return null;
            }

            // The contents are read only after the age check passes. AudioService is told of the
            // load before any broadcast goes out.
            playlist = playlistLoader.read(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        }
        catch (FileNotFoundException foe) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Every failure returns null, and only the status tells the failures apart.
        return null;
    }

    private void broadcastSuccess(Playlist playlist, String filename) {

        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPrefix() + BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is installed before sending, so a receiver that calls
            // getCurrentPlaylist sees the new one. A null playlist sends nothing.
            Audio243371_PlaylistManager.setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPrefix() + BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing the current playlist here means that later saves and expansions act on the
            // expanded version.
            Audio243371_PlaylistManager.setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastError(String filename, String playlistID) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that the caller set just before this call. Filename and ID are added
        // only when they are not null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //*********************************
    // Save methods
    //*********************************

    private void savePlaylist(Playlist playlist, String filename) {

        // Validation failures are broadcast with the filename. If that filename is null, the
        // filename extra is omitted.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy and a cancel now reach this writer instead of
        // the earlier reader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;
        try {
            playlistLoader.write(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Only the filename is reported. Receivers fetch the playlist through getCurrentPlaylist.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //*********************************
    // Helper methods (for internal use)
    //*********************************

    private void updateStatus(PlaylistStatus status) {

        // The field feeds the broadcasts and onDestroy, while the preferences feed the static
        // query helpers.
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String sharedPrefsKey, PlaylistStatus status) {

        SharedPreferences prefsWrite = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefsWrite == null)
            return;
        SharedPreferences.Editor editor = prefsWrite.edit();
        if (editor == null)
            return;
        editor.putString(sharedPrefsKey, status.name());
        // commit writes synchronously, so the new status is stored before the worker thread goes
        // on to its next step.
        editor.commit();
    }

    //*********************************
    // Expand methods
    //*********************************

    private Playlist expandPlaylist(Playlist playlist,
                                    int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {

        Resources res = getResources();
        if (res == null)
            return null;
        // The builder takes the source's ID and name, and it is kept in the field so that a cancel
        // or onDestroy can stop it.
        playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
        if (playlistBuilder == null)
            return null;
        // Each resource ID must name a string array resource, and the four arrays supply the track
        // data that build uses.
        String[] files = res.getStringArray(filesResId);
        String[] titles = res.getStringArray(titlesResId);
        String[] descriptions = res.getStringArray(descriptionsResId);
        String[] trackTypes = res.getStringArray(trackTypesResId);

        // Carry the playlist's own properties over to the builder
        Playlist.PlaylistBuilder builder = playlistBuilder;
        builder.description = playlist.description;
        builder.author = playlist.author;
        builder.category = playlist.category;
        builder.version = playlist.version;
        return builder
                .setTrackData(files,
                        titles,
                        descriptions,
                        trackTypes)
                .build();
    }
}
