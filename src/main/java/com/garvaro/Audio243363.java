/*
 * Shows a playlist of audio tracks with transport controls, a seek bar, shuffle and repeat
 * toggles, and per-track context menus for ringtones, sharing, track info and caching. The
 * playlist is either built at once from resource arrays or, when those arrays need expanding,
 * requested from Audio243363_PlaylistManager, which hands the result back through its static
 * current playlist and a local broadcast. Playback runs in AudioService and caching in
 * AudioCacheService; onStart binds both and registers the local receivers, and onStop saves,
 * unbinds and unregisters. Shuffle and repeat modes are kept in a named preferences file, and the
 * scroll position in the activity's own preferences. Track info uses managed dialogs: preparing
 * the progress dialog starts a loader, whose callback posts to the main-thread handler to fill
 * fields and show the info dialog, and those fields survive recreation through the saved bundle.
 */
package com.garvaro;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvaro.AudioService.PlaybackState;
import com.garvaro.Playlist.AdvanceReason;
import com.garvaro.Playlist.RepeatMode;
import com.garvaro.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Main activity
 */
public class Audio243363 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    /*
	 * Convenience method to return the event name
	 */
    private static String getEventName() {
        // The three parts are joined to "Audio_event" and then lower-cased, so the method always
        // returns "audio_event". It takes no input and has no side effects.
        StringBuilder name = new StringBuilder();
        name.append("Audio");
        name.append("_");
        name.append("event");
        return name.toString().toLowerCase();
    }

    /////////////////////////////////////////////////////////////////
    // Dialogs
    /////////////////////////////////////////////////////////////////

    final static int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the legacy managed-dialog calls showDialog and removeDialog. 2 is the info dialog
     * that onCreateDialog builds from the audio_track_info layout. 3 is the indeterminate progress
     * dialog; its onPrepareDialog step starts the info loader, so showing 3 is what triggers a
     * fetch.
     */
    final static int DIALOG_LOAD_TRACK_INFO = 3;


    /////////////////////////////////////////////////////////////////
    // Menu groups and IDs
    /////////////////////////////////////////////////////////////////

    private final static int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * Group ids passed to ContextMenu.add. onContextItemSelected switches on the group to choose
     * the action and reads the list position from the item id, so the group values must stay
     * distinct. onCreateTrackMenu adds only the info, ringtone, notification, alarm and share
     * groups. The play, pause, stop, download and cache groups are handled in
     * onContextItemSelected whenever an item carrying them arrives.
     */
    private final static int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private final static int MENU_GROUP_SET_ALARM_SOUND = 3;
    private final static int MENU_GROUP_SHARE_TRACK = 4;
    private final static int MENU_GROUP_GET_TRACK_INFO = 6;
    private final static int MENU_GROUP_CACHE_ENQUEUE = 11;
    private final static int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private final static int MENU_GROUP_CACHE_CANCEL = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_DOWNLOAD = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_CACHE_PIN = 18;
    private final static int MENU_GROUP_CACHE_DELETE = 19;


    /////////////////////////////////////////////////////////////////
    // Permission request codes
    /////////////////////////////////////////////////////////////////

    private final static int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Request codes 1 to 3 go to ActivityCompat.requestPermissions and come back in
     * onRequestPermissionsResult, where each one selects the RingtoneManager type to set. They are
     * also held in pendingRequestCode while a dialog or the settings screen is open.
     * REQUEST_WRITE_SETTINGS is the startActivityForResult code that onActivityResult matches when
     * the user returns from the system write-settings screen.
     */
    private final static int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private final static int REQUEST_WRITE_SETTINGS = 50;


    /////////////////////////////////////////////////////////////////
    // Variables
    /////////////////////////////////////////////////////////////////

    // reference to the adapter's playlist
    Playlist playlist;

    // checks whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean ready = true;

    private AdController adController;

    /**
     * Passed unchanged to ShareTextHelper.getDefaultText when generic share text is built. Nothing
     * in this activity assigns it, so it stays -1.
     */
    int themeAttr = -1;

    // saved pending request code and list position
    // pending request code
    private int pendingRequestCode = -1;
    // pending list position
    private int pendingPosition = -1;

    // player type read from the preferences on start
    private PlayerType playerType = PlayerType.STREAM;

    // toast used for short status messages
    private Toast toast = null;

    // theme colors
    private int accentColor = 0xDFFFFFFF;
    /**
     * Both colors start with the same value and are replaced by applyThemeColors during onCreate
     * and again in onToolbarSwatchReady. accentColor tints the transport buttons and the title and
     * time texts. iconColor tints the shuffle and repeat indicators, and the indicator updates
     * switch to accentColor while a mode is active.
     */
    private int iconColor = 0xDFFFFFFF;

    // background color of the music controls
    private int controlsBackgroundColor;

    // indicate whether the context menu items are enabled
    private boolean ringtoneEnabled = true;
    /**
     * All five flags start true and nothing in this activity clears them. onCreateTrackMenu reads
     * the four context flags to decide which entries to add, and onContextItemSelected checks them
     * again before acting. shareMenuEnabled decides in onCreateOptionsMenu whether the toolbar
     * share action is kept.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    // broadcast manager
    private LocalBroadcastManager broadcastManager;

    // List views
    protected RecyclerView recyclerView;
    // layout manager
    protected LinearLayoutManager layoutManager;

    // progress & time views
    private SeekBar seekBar;
    /**
     * These views are looked up lazily with findViewById on first use and then cached. onStop
     * clears trackTitleView and seekBar, playTrack clears trackTitleView, and updatePlaybackUi
     * finds the seek bar again on every call, so a recreated view is picked up.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every BlinkTask tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so it posts to the main looper.
     * Loader callbacks use it to run showDialog, removeDialog and field updates on the main
     * thread.
     */
    private final Handler handler = new Handler();

    // to determine if and how an orientation change has changed
    private int displayRotation = -1;

    // track to autoplay
    private int autoPlayTrack = -1;

    // flag indicates we are retaining our configuration state across a
    // configuration change
    private boolean retainingConfig;

    // track playback status text
    private String statusText;
    // used to indicate that an expand request is pending, then start the player
    // at the end
    private boolean refreshPending;

    // the expand refresh menu item
    private MenuItem refreshMenuItem;
    // used to indicate to onCreateOptionsMenu that the refresh progress
    // indicator is waiting to start
    private boolean progressWhenReady;
    // set when we have a refresh action
    private boolean needRefreshAction;
    // set when the current playlist can be expanded
    private boolean playlistExpandable;

    // track info dialog
    // the dialog view
    private View trackInfoView;
    // dialog title
    String trackInfoTitle;
    // shoutcast/icecast info string
    String trackInfoShoutcast;
    // track artist
    String trackInfoArtist;
    // track album
    String trackInfoAlbum;
    // track year
    String trackInfoYear;
    // track description
    String trackInfoDescription;
    // describes the chosen track
    AudioItem pendingTrackItem;
    // retain reference to the track info loader in case we need to cancel it
    InfoLoader trackInfoLoader;
    // the url of the most recently failed track info request (for
    // remote items only)
    volatile String lastBadUrl;
    // y-scroll position of ScrollView for long descriptions
    int trackInfoScrollY;
    // set when the track info dialog is showing
    boolean showingTrackInfo;

    // task that syncs the cache states with the playlist
    private CacheSyncTask cacheTask;


    /////////////////////////////////////////////////////////////////
    // PlaylistManager service broadcast receiver
    // This is used to receive updates from the PlaylistManager service
    /////////////////////////////////////////////////////////////////
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LocalBroadcastManager.sendBroadcast delivers on the main thread, so this handler can
         * touch views and fields directly. Loaded and expanded results swap in the manager's
         * playlist and resync the service. A not-loaded result triggers an expand, an error only
         * stops the refresh action view, and a saved result needs nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            boolean playing;

            // Reached after a saved playlist file was read. Unlike the expanded branch, this
            // branch saves the new playlist again and refreshes the full playback UI, including
            // the paused-time blink.
            if ("com.garvaro.Audio243363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // check whether we're playing from the current playlist
                playing = false;
                // Computed before the swap, because isSameAs must compare the service's list with
                // the old playlist. A service with no playlist gives true, so the loaded list is
                // handed to it. A service playing a different list gives false and keeps its own
                // list, and no bound service also gives false.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playing = servicePlaylist == null || servicePlaylist
                            .isSameAs(playlist);
                }

                // Read before playlist is replaced. Both getters prefer the stored preference and
                // fall back to the current playlist, so the new list inherits the modes already in
                // use rather than whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through this static accessor rather than through
                // the intent. A null result leaves the current playlist and UI untouched.
                Playlist loadedPlaylist = Audio243363_PlaylistManager
                        .getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    // update playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This may resync the playlist with the player service
                    handleRefreshedPlaylist(playlist);

                    // update UI
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // need to save the playlist
                    savePlaylist();

                    // Runs only when the service was empty or held the same items as the old list,
                    // so a service on another playlist is not disturbed. playlistIndex is reset to
                    // 0 every time this activity hands the service a playlist.
                    if (playing) {
                        // we need to set the playlist so the player service
                        // will have it
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    // Runs after the service has the new list, so isCurrentPlaylistPlaying
                    // compares against what the service now holds. Run earlier, the controls could
                    // drop to the idle state.
                    updatePlaybackUi();

                    // if we're paused, do blinking time
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        // updatePlaybackUi never starts the blink, so it is started here when the
                        // service is already paused on this list. The Paused state broadcast and
                        // onServiceConnected are the other places that start it.
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.garvaro.Audio243363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // need to expand playlist
                expandPlaylist();

            } else if ("com.garvaro.Audio243363.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // check whether we're playing from the current playlist
                playing = false;
                // Reached when the manager has finished expanding the resource arrays. It repeats
                // the loaded sequence, but without saving, because expandPlaylist asked the
                // manager to save after expanding, and without the full UI refresh. The refresh
                // action view is stopped even when no playlist came back.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playing = servicePlaylist == null || servicePlaylist
                            .isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio243363_PlaylistManager
                        .getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    // update playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This may resync the playlist with the player service
                    handleRefreshedPlaylist(playlist);

                    // update UI
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Same rule as the loaded branch: only an empty service, or one holding the
                    // same items, receives the list, and its playlistIndex is reset to 0.
                    if (playing) {
                        // we need to set the playlist so the player service
                        // will have it
                        // note that this does NOT start playback
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }

                // stop progress indicator
                stopRefreshProgress();

            } else if ("com.garvaro.Audio243363.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.garvaro.Audio243363.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra carries a PlaylistStatus constant name. Enum.valueOf throws
                // IllegalArgumentException for an unknown name, and a missing extra is skipped by
                // the null check. Only ERROR_EXPANDING has an effect, so the refresh action view
                // does not stay expanded after a failed expand.
                String status = intent
                        .getStringExtra("com.garvaro.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // stop progress indicator
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Created and registered in onStart, then unregistered and set to null in onStop. The null
     * test in onStart keeps a second start from registering it twice, and the other two receiver
     * fields follow the same pattern.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /////////////////////////////////////////////////////////////////
    // AudioService broadcast receiver
    // This is used to receive updates from the AudioService object
    /////////////////////////////////////////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread like every local broadcast. All handling is gated by
         * isCurrentPlaylistPlaying, which only asks whether the service holds a list with our
         * items. A stopped service on our list still updates the controls, while playback of
         * another playlist never moves them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // we only want to process events from our current playlist
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // get various properties
            String stateString;

            // The state extra is a PlaybackState constant name. Enum.valueOf throws
            // NullPointerException if the extra is missing and IllegalArgumentException if the
            // name is unknown, so this action must always carry a valid name.
            if ("com.garvaro.broadcast.STATE_CHANGED".equals(action)) {
                // change button state
                stateString = intent
                        .getStringExtra("com.garvaro.extra.STATE");

                PlaybackState state =
                        PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is being prepared. Show its title from the service, switch to
                    // the pause button, end any blink, and zero both the bar and the current-time
                    // text before position updates arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updatePlaybackUi reloads duration, title and position, and schedules
                    // progressRunnable while the service reports playing; the pause button is then
                    // shown explicitly.
                    case Playing:
                        // start current progress counter
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Play is shown again and the current-time text starts blinking. stopTimeBlink
                    // in the Preparing, Playing and Stopped branches ends the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // start blinking time
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    // onStop sets seekBar to null, so it may have to be found again here. The
                    // title is blanked only when it holds something other than the no-track text;
                    // a null or no-track title is left as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        // set progress back to start
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // update the playlist adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every row is rebound so the list reflects the new playback state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.garvaro.broadcast.POSITION_CHANGED".equals(action)) {
                // update the progress indicator
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent. It goes straight into the bar,
                    // whose maximum updatePlaybackUi set from getDuration, so position and
                    // duration must use the same unit. The same value is formatted for the
                    // current-time text.
                    int position = intent.getIntExtra("com.garvaro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.garvaro.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // update the activity's title
                String nowPlayingText = intent
                        .getStringExtra("com.garvaro.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string. Otherwise, when the service
                // is stopped and the title shows something other than the no-track text, the new
                // text is replaced with an empty one. This matches the Stopped branch, which also
                // blanks the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == PlaybackState.Stopped
                        && Audio243363.this.statusText != null
                        && !Audio243363.this.statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.garvaro.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do

            } else if ("com.garvaro.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title. updatePlaybackUi keeps it
                // there, because it only overwrites a missing or no-track title.
                String errorMessage = intent
                        .getStringExtra("com.garvaro.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    /////////////////////////////////////////////////////////////////
    // SetRingtoneService broadcast receiver
    // This is used to receive updates from the SetRingtoneService object after
    // starting a RINGTONE_SET intent
    /////////////////////////////////////////////////////////////////
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both ringtone service actions are matched, but neither branch does anything, so a
         * finished or failed ringtone request leaves the activity unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvaro.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ignored
            } else if ("com.garvaro.SetRingtoneService.ERROR".equals(action)) {
                // ignored
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    /////////////////////////////////////////////////////////////////
    // AudioCacheService broadcast receiver
    /////////////////////////////////////////////////////////////////
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // currently unused
        }
    }



    /**
     * Called when the activity is first created.
     * @param savedInstanceState The saved instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls are wired first. The saved bundle is read before the playlist is chosen,
        // because the track-info flags decide the load's maximum age. The playlist is then either
        // built here from resources or arrives later through PlaylistManagerReceiver. The service
        // is not bound yet, so playback decisions wait for onServiceConnected.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three receivers through it; onStop
        // unregisters them through the same instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set title
        setToolbarTitle(R.string.Audio243363_activity_title);

        // The controls layout is inflated into the stub once. With setInflatedId(NO_ID), the
        // inflated root keeps its own id instead of taking the stub's. If inflate returns nothing,
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; prev, next and the two indicators are looked up again whenever needed. Every
        // control sends its clicks to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // get list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // optimize performance
        recyclerView.setHasFixedSize(true);

        // specify a layout manager
        layoutManager = new LinearLayoutManager(this) ;
        // The layout manager is kept in a field so saveListPosition can read the first fully
        // visible row, and so restoreListPosition and the go-to-current action can scroll.
        recyclerView.setLayoutManager(layoutManager);

        // True when the bundle recorded a showing info dialog or a pending info item. Either one
        // forces a maximum playlist age of 0 further down.
        boolean gettingTrackInfo;

        // restore the list (or we'll get refreshed)
        if (savedInstanceState != null) {
            // get whether the track info dialog is visible
            gettingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            // get any bad or pending url
            lastBadUrl = savedInstanceState
                    .getString("LastBad7Html");
            // Restored here because the framework restores managed dialogs later, after onStart.
            // When the progress dialog is prepared again, onPrepareDialog finds this item and
            // starts a new loader for it.
            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            // Dialog text is kept so onPrepareDialog can refill a recreated info dialog. Every key
            // matches the one written in onSaveInstanceState, and the scroll offset defaults to 0
            // when it was not written.
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);

            // restore status text after restoring everything else
            statusText = savedInstanceState.getString("StatusText");
            // Restored last, so the title shows the saved status text until the service reports
            // again. That text may be an error message or the no-track string.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // see whether we need to start busy indicator
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restored so the new options menu keeps the refresh action and re-expands its action
            // view if an expand was still running. The loading branch recomputes these flags only
            // when there is no bundle.
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // see whether we were sent here with a request to auto-play
        Intent intent = getIntent();
        // -1 means no autoplay. The index is consumed by refreshPlaylistAdapter or
        // onServiceConnected, whichever first has both a playlist and a bound service, and reset
        // to -1 there.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Starts false. The paths that read it play track 0 only when it is true, and clear it
        // afterwards.
        refreshPending = false;

        // check whether we have a loadable list
        if (!Audio243363_PlaylistManager.isLoading(this)) {
            // see whether the list, as it was originally defined, was generated
            // by an expander
            playlistExpandable = Playlist.matchesResources(this,
                    R.array.Audio243363_track_types, R.array.Audio243363_track_files);
            // For an expandable list nothing is shown yet. playlist stays null until
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives, and the refresh action stays in the
            // menu. Without track info, the age limit is DateUtils.DAY_IN_MILLIS, which is
            // 86,400,000 ms.
            if (playlistExpandable) {
                // We'll wait for the playlist manager to notify us when the
                // playlist is ready.
                needRefreshAction = true;
                // A saved playlist is accepted only if it is at most one day old. A max age of 0 is
                // passed while track info is showing or being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // we aren't expandable
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);

                // Built synchronously from the four resource arrays, so the adapter can be created
                // immediately. The id is this class's fully qualified name, the same id that
                // expandPlaylist gives the list it builds.
                builder.name = "Audio243363/playlist_1";
                builder = builder.setResources(this,
                        R.array.Audio243363_track_files,
                        R.array.Audio243363_track_titles,
                        R.array.Audio243363_track_descriptions,
                        R.array.Audio243363_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // loading, we'll be notified when the load has finished
            if (savedInstanceState == null) {
                // A load started earlier is still running, so no second request is sent. The
                // refresh flags are derived only on a fresh start; otherwise the bundle already
                // restored them.
                needRefreshAction = playlistExpandable = Playlist.matchesResources(this,
                        R.array.Audio243363_track_types, R.array.Audio243363_track_files);
            }
            // refreshMenuItem is still null on a new activity, so this call only sets
            // progressWhenReady. onCreateOptionsMenu then expands the action view once the menu
            // exists.
            if (Audio243363_PlaylistManager.isExpanding(this)) {
                // update the indicator
                startRefreshProgress();
            }
        }

        // set up audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad layout; onDelayedAdLoad repeats the same call.
        AdLoader.loadInto(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // cache display rotation asap
        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, in which case displayRotation keeps -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // set default colors
        applyThemeColors(-1);

    }

    @Override
    protected void setContentView() {
        // Supplies audio_main, the layout that holds the recycler, the music_controls stub and the
        // ad container that onCreate looks up.
        setContentView(com.garvaro.R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Reports the same title the toolbar shows, read from the same string resource.
        return getString(R.string.Audio243363_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the content ad load from onCreate after the base class handling.
        super.onDelayedAdLoad();
        AdLoader.loadInto(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*
     * Called when the toolbar swatch colors are known
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
        // A background of -1 leaves the controls' background untouched. A swatch of -1 makes
        // applyThemeColors fall back to the toolbar theme's primary color.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    /*
     * Method to apply the theme colors after inflating the layout(s)
	 */
    @SuppressWarnings("deprecation")
    private void applyThemeColors(int swatchColor) {
        // accentColor comes from the swatch when one is given, otherwise from the toolbar theme's
        // primary color; if the theme attribute resolves to 0, the previous accentColor stays.
        // iconColor is then derived from accentColor through ThemeUtils.getIconColor, or equals
        // accentColor when no toolbar theme is found.
        if (swatchColor == -1) {
            // get accent color for the theme
            int themeId = ThemeUtils.resolveThemeRes(
                    this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context activityContext =
                        ThemeUtils.getThemedContext(this, themeId);
                accentColor = ThemeUtils.getPrimaryColor(activityContext);
            }
        } else {
            accentColor = swatchColor;
        }

        // set the icon color
        iconColor = accentColor;
        // get icon color for the theme
        int themeId = ThemeUtils.resolveThemeRes(
                this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themeContext =
                    ThemeUtils.getThemedContext(this, themeId);
            iconColor = ThemeUtils.getIconColor(themeContext, accentColor);
        }

        ImageView imageView;
        TextView textView;

        // SRC_IN keeps each icon's shape and transparency but paints its visible pixels in the
        // given color, so the black icons take the theme tint.
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        // Each lookup is null-checked because the controls may not have been inflated. Transport
        // buttons and texts use accentColor. The shuffle and repeat indicators start in iconColor
        // until updateShuffleIndicator and updateRepeatIndicator apply the current mode.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, mode);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, mode);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, mode);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, mode);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, mode);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, mode);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /*
     * Bind the AudioService when the activity is started in order to receive
     * broadcast Intents
	 */
    private boolean bindRequested = false;
    /**
     * bindRequested stops onStart from calling bindService again while a bind is still pending.
     * serviceBound turns true only once the connection callback runs. onStop clears both after
     * unbinding, so the next onStart binds afresh.
     */
    private boolean serviceBound = false;
    /**
     * Null until onServiceConnected, and set back to null in onDestroy. Its uses are guarded by a
     * null test or by isCurrentPlaylistPlaying, which includes one.
     */
    private AudioService audioService;

    /**
     * On connect, the service is taken from the binder, the controls are refreshed, and the two
     * playlists are reconciled. An empty service receives ours; a service holding the same items
     * keeps its own object, which then becomes ours, so both sides share one instance. Pending
     * autoplay or refresh playback starts only after that, and the mode indicators are redrawn
     * last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // called when the connection is made
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get a reference to the service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Set before updatePlaybackUi, so a playTrack call further down does not try to bind a
            // second time.
            serviceBound = true;

            updatePlaybackUi();

            // if the service is paused, then begin the blinking effect
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts the same as none, so such a service receives
                // our list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // The service already has a playlist.
                    // If it holds the same items as ours, use the service's list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // fine, use the service's playlist
                        playlist = servicePlaylist;
                        // From here on the activity and the service share one Playlist. Index
                        // changes, shuffles and playback state set by either side are seen by
                        // both, and by the adapter.
                        audioService.playlistIndex = 0;
                        audioService.setResumePlayback(false);

                        // update the adapter's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An autoplay index from the launching intent wins over a pending refresh. Both
                // markers are cleared afterwards, so refreshPlaylistAdapter, which checks the same
                // fields, does not start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // update shuffle/repeat state
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        // called if the service disconnects while bound
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared, which lets playTrack bind again.
            serviceBound = false;
        }
    };

    /*
     * Connection to the caching service
	 */
    private AudioCacheService audioCacheService;
    /**
     * True only between the cache connection callbacks. onStart binds the cache service while it
     * is false, and onStop unbinds while it is true.
     */
    private boolean cacheConnected;
    /**
     * After the service is taken from the binder, the cache is selected and merged, and a
     * CacheSyncTask reconciles item states. A new task object is created on every connect because
     * an AsyncTask instance can execute only once; onStop cancels it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // called when the connection is made
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // get a reference to the service
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;

            // select the cache to use for audio items, and merge the
            // activity's own cache into it
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio243363_cache.dat");

            // sync the cache states of the playlist's items
            cacheTask = new CacheSyncTask();
            // The task reads activity.playlist and both services from its background thread, so
            // the reference is set before execute.
            cacheTask.activity = Audio243363.this;
            cacheTask.execute();
        }

        // called if the service disconnects while bound
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheConnected = false;
            adController = null;
        }

    };

    /**
     * Get a description for the given item
     * @param item The item
     * @return The item description
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" from the non-empty parts only, adds the url for
        // playable items, and passes the result as the argument of the listening_to string.
        // Example: title Song, no album, artist Band, year 1999 gives "Song (Band, 1999)"; a title
        // alone gives "Song". A null item gives an empty description.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        description += year;
                    }
                    description += ")";
                } else {
                    description += title;
                }

                // The title is non-empty on this path, so the length check always passes and the
                // url follows after a single space.
                if (item.isPlayable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            } else {
                // Without a title, the url alone describes the item; an empty or null url leaves
                // the description empty.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    description = item.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /////////////////////////////////////////////////////////////////
    // Message handlers
    /////////////////////////////////////////////////////////////////


    /**
     * Identify the parent activity
     * @return A array of class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity classes come from a string array resource rather than from code.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /*
     * Method to create option menu items. We save the refresh item in case we
     * need to start the progress indicator
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // populate menu from XML file
        MenuInflater inflater = getMenuInflater();
        // Runs after onCreate, so this is where the refresh item becomes available and a request
        // saved in progressWhenReady can finally expand its action view.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // handle share option
        if (shareMenuEnabled) {
            // The share item is forced into the toolbar as an always-visible icon.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // show as an action icon
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only an expandable list keeps the refresh item. Otherwise the item is removed and
        // refreshMenuItem is null, so startRefreshProgress and stopRefreshProgress only adjust
        // progressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // call super method
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * retval true marks an item handled here; unhandled ids fall through to the superclass through
     * the final or-expression.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // defaults to false
        boolean retval = false;

        // Handle item selection
        switch (item.getItemId()) {

            // Commands reach the service as start intents carrying the service's own action string
            // and its concrete class, the same way as the play, pause, prev and next buttons.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                retval = true;
                break;

            case R.id.goto_current_track:
                // Scrolls to the service playlist's current index only when the service holds our
                // list and has a track; otherwise a toast says there is no current track.
                if (isCurrentPlaylistPlaying() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                    retval = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                retval = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat menu items need a playlist, unlike the repeat indicator button, which
            // calls setRepeatMode even without one.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;

            // The share text comes from the first source available: the service's current track
            // (its title unless it is the no-track text, plus the url if playable), then our
            // playlist's current item through getNowPlayingText, then the generic default.
            case R.id.share:
                // start an intent to share the current track
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    // The no-track placeholder is excluded, so it is never shared as if it were a
                    // title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(
                                R.string.listening_to, title);
                    }
                    AudioItem currentItem =
                            audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isPlayable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.url;
                    }
                } else {
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        description = getNowPlayingText(playlist
                                .getCurrentItem());
                    }
                }
                // An empty description remains when the service's track has no usable title and is
                // not playable, or when neither source had a track.
                if (description.length() == 0) {
                    // use generic description if we don't have a track
                    description =
                            getString(
                                    R.string.listening_to,
                                    ShareTextHelper.getDefaultText(
                                            this, themeAttr));
                }

                // A plain-text ACTION_SEND is started directly, without a chooser wrapper.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        description);

                // start the intent
                startActivity(intent);

                retval = true;
                break;

            // The scroll position is stored first, so refreshPlaylistAdapter can restore it after
            // the expanded list arrives.
            case R.id.refresh:
                // remember the list position, then refresh the list
                saveListPosition();
                expandPlaylist();

                // analytics
                getEventName();
                getActivityTitleForAnalytics();

                retval = true;
                break;

            default:
                break;
        }
        // pass vetoed events on to the superclass
        return retval || super.onOptionsItemSelected(item);
    }

    /*
     * Called whenever we call invalidateOptionsMenu()
	 */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update shuffle menu
        MenuItem subMenuItem = menu
                .findItem(R.id.shuffle_mode);
        // Checks the submenu entry for the current mode: SEQUENTIAL checks the off entry, any
        // other mode the on entry. This runs each time the menu is prepared, so the check marks
        // follow changes made with the indicator buttons.
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                // find potential menuItem within the submenu
                MenuItem menuItem;
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu
                            .findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subMenu
                            .findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // update repeat menu
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                // find potential menuItem within the submenu
                MenuItem menuItem;
                RepeatMode repeatMode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS have their own entries; every other mode, OFF included,
                // checks the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItem = subMenu
                                .findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        menuItem = subMenu
                                .findItem(R.id.repeat_mode_all);
                        break;

                    default: // OFF
                        menuItem = subMenu
                                .findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // call the superclass method
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Start the refresh progress indicator
	 */
    private void startRefreshProgress() {
        // When the menu already exists, the refresh item's action view is expanded at once.
        // Otherwise the request is remembered in progressWhenReady, which onCreateOptionsMenu
        // honours and onSaveInstanceState carries across recreation.
        if (refreshMenuItem != null) {
            // the menu exists
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /*
     * Stop the refresh progress indicator
     */
    private void stopRefreshProgress() {
        // Clears progressWhenReady even when there is no menu item, so a request made before the
        // menu existed is dropped.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /*
     * Called to restore activity state after being killed by the system
	 */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }



    /*
     * Called to save state in the event the activity is killed by the system
	 */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key matches a read in onCreate. The scroll offset is taken from the live
        // ScrollView only while the info dialog is showing; otherwise it is not written, and
        // onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        // AudioItem is stored as a Parcelable; its presence tells onCreate that an info fetch was
        // running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView
                    .findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }



    /**
     * Returns the shuffle mode the adapter's playlist is in, returning the last
     * saved state if it exists.
     * @return The shuffle mode
     */
    private ShuffleMode getShuffleMode() {
        // The stored preference comes first. loadSavedShuffleMode returns SEQUENTIAL when nothing
        // was stored, so the fallbacks to the playlist, the service default and SEQUENTIAL run
        // only when getPrefs returns null.
        ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                // get current shuffle mode
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getDefaultShuffleMode();
            } else {
                // set to off
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns the repeat mode the adapter's playlist is in, returning the last
     * saved state if it exists.
     * @return The repeat mode
     */
    private RepeatMode getRepeatMode() {
        // Same order as the shuffle getter. The preference, whose default is OFF, comes first; the
        // playlist, the service default and OFF are used only when getPrefs returns null.
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                // get current repeat mode
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getDefaultRepeatMode();
            } else {
                // set to off
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /*
     * Update the shuffle indicator for the given mode
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        // SEQUENTIAL restores the plain shuffle icon in iconColor. SHUFFLE keeps the current
        // drawable and tints it accentColor. Any other constant gets the plain icon in iconColor
        // and returns early.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Update the repeat indicator for the given mode
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // OFF and ALL_TRACKS share the plain repeat icon and differ only in tint: iconColor versus
        // accentColor. ONE_TRACK switches to the repeat-one icon. The filter applied after the
        // switch replaces any filter set inside a case.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Set the shuffle mode on our playlist and the service's, save it and show
     * the optional message
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Our playlist and the service's are set separately because they can be different objects.
        // The service's copy is shuffled only when its order differs from ours, so it is not
        // shuffled twice when both share one instance or already match. With no local playlist,
        // the service's copy is always shuffled.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously on the main thread. The stored text is the enum name, which
        // loadSavedShuffleMode parses with valueOf, so renaming a ShuffleMode constant would break
        // reading stored preferences.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /*
     * Set the repeat mode on the service and our playlist, save it and show
     * the optional message
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, while our playlist's field is set
        // directly. The mode is then saved under REPEAT_MODE in the same name-based format as
        // shuffle.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /*
     * Show a short message, reusing the same toast
     */
    private void showToast(String message) {
        // A single toast is reused, so rapid taps on the indicators replace the visible message
        // instead of queueing several toasts. Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /////////////////////////////////////////////////////////////////
    // Saved state methods
    /////////////////////////////////////////////////////////////////

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from the activity's
        // own getPreferences file that holds the list position.
        return getSharedPreferences("com.garvaro.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /*
     * Load saved state information for the playlist mode. Returns null if we
     * don't have a saved state.
	 */
    private ShuffleMode loadSavedShuffleMode() {
        // Returns SEQUENTIAL when no mode was stored, and null only if getPrefs returns null.
        // Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
        // name.
        ShuffleMode shuffleMode = null;

        // get saved shuffle state
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // restore from saved state
            String shuffleName = preferences.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleName);
        }

        return shuffleMode;
    }

    /*
     * Load saved state information for the repeat mode. Returns null if we
     * don't have a saved state.
     */
    private RepeatMode loadSavedRepeatMode() {
        // Returns OFF when nothing was stored, and null only if getPrefs returns null. An unknown
        // stored name makes valueOf throw.
        RepeatMode repeatMode = null;

        // get saved repeat state
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // restore from saved state
            String repeatName = preferences.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatName);
        }

        return repeatMode;
    }

    /**
     * Restore the list position for the remember last position feature.
     */
    private void restoreListPosition() {
        // Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls there
        // without animation. refreshPlaylistAdapter calls this after every adapter creation or
        // update.
        int listPosition = 0;

        SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            listPosition = savedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /*
     * Save the list position for the remember last position feature.
	 */
    private void saveListPosition() {
        // Saves the first fully visible row. findFirstCompletelyVisibleItemPosition returns
        // NO_POSITION both for an empty list and when no row is wholly on screen, and either case
        // is stored as 0. The playlist's playback state name and current index are saved
        // alongside.
        if (layoutManager != null) {
            int focusIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (focusIndex == RecyclerView.NO_POSITION) {
                // the list is empty
                focusIndex = 0;
            }

            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", focusIndex);
                    // also the player state
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // commit is synchronous. Callers are onPause and the refresh action.
                    editor.commit();
                }
            }
        }

    }



    /*
     * Method to create the playlist adapter. We're created and displayed before
     * prefs have been loaded, so we reload the shuffle mode and repeat mode
     * every time.
     */
    private void refreshPlaylistAdapter() {
        // Returns early if onCreate has not set recyclerView yet.
        if (recyclerView == null) {
            return;
        }

        // refresh the adapter
        if (recyclerView.getAdapter() == null) {
            // create the adapter
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio243363));
        } else {
            // update the adapter
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The existing adapter is pointed at the current playlist object, which may have been
            // replaced by a loaded, expanded or service playlist.
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // restore the list position after having re-created the adapter
        restoreListPosition();

        // Playback decisions need both a playlist and a bound service. While either is missing,
        // autoPlayTrack and refreshPending stay set for onServiceConnected to handle.
        if (playlist == null || audioService == null) {
            return;
        }

        // see whether we've requested autoplay
        if (autoPlayTrack >= 0) {
            // Starts the requested track when the service reports active, or when it is paused on
            // a different list; a service paused on this same list keeps its pause. autoPlayTrack
            // is cleared either way, so the request is used only once.
            boolean sameList = playlist
                    .isSameAs(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without a pending refresh nothing is played, and the flag stays false.
            if (!refreshPending) {
                return;
            }

            boolean sameList = playlist
                    .isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so this is the same test as the autoplay branch: active,
            // or paused on a different list.
            if (audioService.isActive() || audioService.isPaused() && !sameList) {
                // if paused and not same list, start new list
                playTrack(0);
            }
        }
        refreshPending = false;
    }

    /*
     * Resync the service's playlist with the given refreshed playlist
     */
    private void handleRefreshedPlaylist(Playlist refreshedPlaylist) {
        // Moves the service onto the refreshed list while keeping the track it is on. If the
        // service holds another object with the same items, the refreshed list's current index is
        // set to the service's current item; lists with different items return early and leave the
        // service alone. The service's playback state is copied, and the service then receives the
        // refreshed list.
        if (audioService != null && refreshedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSameAs(refreshedPlaylist)) {
                        return;
                    }
                    // find the current track in the refreshed playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only while it still points at the
                    // service's current item. Otherwise the item is searched for in the refreshed
                    // list, first by equality, then by url. Example: index 3 matching the current
                    // item keeps 3; if nothing matches, -1 fails isValidIndex and the refreshed
                    // index stays as it was.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = refreshedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = refreshedPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (refreshedPlaylist.isValidIndex(index)) {
                        refreshedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the refreshed list reports the same playing, paused or stopped state
                // the service is in.
                refreshedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(refreshedPlaylist);
            audioService.playlistIndex = 0;
        }
    }


    /**
     * Settings.System.canWrite exists from API 23; on older versions no check is made and true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The code and position are stored first because the rationale dialog and the system prompt
     * finish later, in onRequestPermissionsResult, which reads pendingPosition. When storage
     * permission is already granted, the request runs at once and the pending values are cleared.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // ask for permission with a message alert
            // but only if we should show rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // One listener serves both buttons. Only the positive button requests the
                // permission, using the stored code; any other button drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio243363.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // reset pending requests
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }

                };
                // add a listener for when the user cancels or clicks outside
                // the dialog
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // reset pending requests
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }

                        };

                // show an alertbox to confirm
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);

            } else {
                // just request permission
                ActivityCompat.requestPermissions(Audio243363.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission has been granted, perform the request
            switch (requestCode) {
                // Each request code maps to one RingtoneManager type: ringtone, notification sound
                // or alarm sound.
                case PERMISSION_REQUEST_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    startSetRingtone(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // reset pending requests
            pendingRequestCode = -1;
            pendingPosition = -1;
        }

    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system
     * screen for this package with startActivityForResult, and onActivityResult resumes with the
     * stored code and position.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // prepare the alert box
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // get permission to write settings
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app, so the settings screen opens directly on
                        // its entry. It is a literal, so it has to equal the application id.
                        intent.setData(Uri.parse("package:com.garvaro"));
                        startActivityForResult(intent,
                                REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // reset pending requests
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }

        };
        // add a listener for when the user cancels or clicks outside the dialog
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // reset pending requests
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }

                };

        // show an alertbox to confirm
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Show a confirmation dialog with OK and Cancel buttons
     * @param message the message to show
     * @param listener the button listener
     * @param cancelListener the cancel listener
     */
    private void showConfirmDialog(String message,
                                   android.content.DialogInterface.OnClickListener listener,
                                   android.content.DialogInterface.OnCancelListener cancelListener) {
        // The same click listener is attached to both buttons, so callers tell them apart by the
        // which argument. Back or a tap outside goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);

        // get the dialog and show it
        AlertDialog dialog = builder
                .setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();

        // show it
        dialog.show();

    }

    /*
     * Handle our callback after obtaining permission
	 */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // The result code is not used; access is rechecked with canWriteSettings. If granted and a
        // request is pending, the flow continues into the storage permission check; otherwise the
        // pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // check whether we've been granted it and if so, continue
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode,
                            pendingPosition);
                }
            } else {
                // give up, reset pending requests
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @return True only if the service is playing from our playlist
     */
    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds a list with the same items as ours, whether it is playing,
        // paused or stopped. False when either side has no playlist or the service is not bound.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /*
     * Called when a track in the list is selected
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // The service is always given our list and asked to play our current index, or 0
            // without a playlist. The player type extra is the constant 0.
            case R.id.play:
                if (audioService != null) {
                    // Always restart the player at the current track
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    intent = new Intent(audioService.getPlayIntentAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.garvaro.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvaro.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    // analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // If the service is on our list, it changes tracks itself. Otherwise only our
            // playlist's current index moves back and the rows are redrawn; playback is not
            // started.
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // alter our playlist state
                    playlist.previous();
                    // reflect this on the UI
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Same split as prev: the service advances when it is on our list; otherwise our list
            // advances with AdvanceReason.MANUAL and only the rows are redrawn.
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // alter our playlist state
                    playlist.advance(AdvanceReason.MANUAL);
                    // reflect this on the UI
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between the two modes based on the effective current mode, and shows a
            // confirming toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // cycles through repeat modes: repeat off -> repeat current
                // track -> repeat all tracks
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /*
     * Builds the context menu for a long-pressed track
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // The item id carries the list position and the group id the action, which
        // onContextItemSelected reads back. An invalid position produces an empty menu. The info
        // entry, and the item's title as header, appear only when the item exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem =
                    playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // add track data
                menu.add(MENU_GROUP_GET_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // add appropriate menu items based on features
            if (ringtoneEnabled && hasPhoneService()) {
                // Ringtone is offered only on devices with phone service.
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(MENU_GROUP_SHARE_TRACK, position, 0,
                        R.string.audio_context_menu_share);
            }
        }

    }

    /*
     * Convenience method to tell if the device has a phone service. Used to
     * determine whether we can allow setting the ringtone
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*
     * Checks whether external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        // Any state other than MEDIA_MOUNTED, including read-only, returns false, and
        // startSetRingtone then refuses with a toast.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     * Checks whether the given cached file exists
     */
    private boolean cacheFileExists(String fileName) {
        // False without the cache service or a file name. Otherwise the service maps the name to a
        // path, and the file's presence on disk decides.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /*
     * Handle our callback after obtaining permission
	 */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // handle the different permission request cases
        switch (requestCode) {

            // Each ringtone code proceeds only when the first result is GRANTED, using the
            // position stored before the request. An empty result array counts as denied.
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // we have permission
                    startSetRingtone(pendingPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // we have permission
                    startSetRingtone(pendingPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // we have permission
                    startSetRingtone(pendingPosition,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // reset pending requests
        pendingRequestCode = -1;
        // Cleared for every code, granted or not, including codes passed to the superclass.
        pendingPosition = -1;
    }

    /**
     * No super call, so any base-class handling of this hook is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateTrackMenu. -1, or an unknown group, goes
        // to the superclass.
        int position = item.getItemId();

        // default is to handle the item
        boolean retval = true;

        if (position != -1) {
            Intent intent;
            // group ID gives us the context menu type
            int groupId = item.getGroupId();
            switch (groupId) {
                // Two gates in order: system write-settings access, then storage permission. When
                // write-settings access is missing, onActivityResult continues into
                // checkPermissionAndSetRingtone after the user returns.
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // we can set the ringtone
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(
                                    PERMISSION_REQUEST_RINGTONE,
                                    position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE,
                                    position);
                        }
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(
                                    PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                    position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                    position);
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(
                                    PERMISSION_REQUEST_ALARM_SOUND,
                                    position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND,
                                    position);
                        }
                    }
                    break;

                // Shares the selected row's text, not the current track's. The text is built with
                // getNowPlayingText and falls back to the generic default.
                case MENU_GROUP_SHARE_TRACK:
                    if (shareContextEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem =
                                    playlist.getItem(position);
                            if (audioItem != null) {
                                // get shareable text from the item
                                String description = getNowPlayingText(audioItem);
                                if (description.length() == 0) {
                                    // use generic description if we don't have a
                                    // track
                                    description = getString(R.string.listening_to,
                                                    ShareTextHelper.getDefaultText(this, themeAttr));
                                }

                                intent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(
                                        android.content.Intent.EXTRA_TEXT,
                                        description);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        // start the intent if we have one
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // The item must be stored before showDialog, because preparing the progress dialog
                // is what starts the loader for pendingTrackItem.
                case MENU_GROUP_GET_TRACK_INFO:
                    // show a placeholder dialog and start the task to actually
                    // update the dialog
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }

                    break;

                // Downloads the item and plays it when done. A PLAY intent for AudioService,
                // carrying the track index, playlist id, manager prefix, title and a pending load
                // intent, is wrapped in a PendingIntent and handed to the cache service. It goes
                // directly to the service when bound, or inside a DOWNLOAD start intent otherwise.
                // Live streams and uncacheable items are skipped.
                case MENU_GROUP_CACHE_ENQUEUE:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.streamType.isLive()) {
                            // Create an intent and pending intent that will
                            // start playing the file when it's finished
                            // downloading.
                            int playRequestCode = IdGenerator.next();
                            Playlist playlistRef = playlist;
                            // get title
                            String title = audioItem.title;

                            Intent playIntent = new Intent(
                                    "com.garvaro.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.garvaro.extra.TRACK_INDEX",
                                    position);
                            playIntent.putExtra(
                                    "com.garvaro.extra.PLAYER_TYPE",
                                    0);
                            if (playlistRef != null) {
                                playIntent.putExtra(
                                        "com.garvaro.extra.PLAYLIST_ID",
                                        playlistRef.id);
                            }
                            playIntent.putExtra(
                                    "com.garvaro.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio243363_PlaylistManager
                                            .getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.garvaro.extra.TITLE",
                                        title);
                            }

                            // pass a playlist load intent as an extra
                            Intent loadIntent = Audio243363_PlaylistManager
                                    .createLoadIntent(this, "Audio243363_playlist.json");
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntent matching ignores extras, so two intents with the same
                            // action, component and request code would collapse into one and share
                            // extras.
                            playIntent.putExtra(
                                    "com.garvaro.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent
                                    .getService(this, playRequestCode,
                                            playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    // we're already bound to the service
                                    audioCacheService
                                            .download(audioItem.url,
                                                    false, true,
                                                    pendingIntent);
                                } else {
                                    // start the service
                                    Intent downloadIntent =
                                            new Intent("com.garvaro.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.garvaro.extra.FROM_URI",
                                            audioItem.url);
                                    downloadIntent.putExtra(
                                            "com.garvaro.extra.AUTOPLAY",
                                            true);
                                    downloadIntent
                                            .putExtra(
                                                    "com.garvaro.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);

                                    startService(downloadIntent);
                                }

                                // analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                    break;

                // Downloads without autoplay. The bound service is called directly; otherwise a
                // DOWNLOAD start intent with AUTOPLAY false is sent.
                case MENU_GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.streamType.isLive()) {

                            // see if we're already bound to the service
                            if (audioCacheService != null) {
                                // we're already bound to the service
                                audioCacheService.downloadFile(audioItem.url);
                            } else {
                                // start the service
                                intent = new Intent(
                                        "com.garvaro.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.garvaro.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra(
                                        "com.garvaro.extra.AUTOPLAY",
                                        false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one, the selection does nothing.
                case MENU_GROUP_CACHE_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Resets the stored progress of the track to 0. If the track is the current one of
                // our list in the service, the player also seeks to the start. Rows are redrawn
                // only when something changed.
                case MENU_GROUP_CACHE_PIN:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrent(position)) {
                            audioService.playlistIndex = 0;
                            audioService.setResumePlayback(false);
                            // go back to the beginning of the track
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackId(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackId(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the cached file, either directly through the bound service or through a
                // DELETE start intent.
                case MENU_GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null) {
                            // see if we're already bound to the service
                            if (audioCacheService != null) {
                                // we're already bound to the service
                                audioCacheService.removeCachedFile(audioItem.url);
                            } else {
                                // start the service
                                Intent cacheIntent =
                                        new Intent("com.garvaro.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent
                                        .putExtra("com.garvaro.extra.FROM_URI",
                                                audioItem.url);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Both groups just play the track; playTrack binds the service if needed.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_DOWNLOAD:
                    playTrack(position);

                    // analytics
                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause and stop act only on the current track of our list in the service; any
                // other row is ignored.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(position)) {
                        audioService.playlistIndex = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(position)) {
                        audioService.playlistIndex = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                default:
                    // not ours, pass it on to the superclass
                    retval = super.onContextItemSelected(item);
                    break;
            }
        } else {
            // not ours, pass it on to the superclass
            retval = super.onContextItemSelected(item);
        }

        return retval;
    }

    /**
     * Set a ringtone
     * @param position   the list position of the desired input item
     * @param type       the type of ringtone to set
     */
    private void startSetRingtone(int position, int type) {
        // Checks in order: storage mounted, a valid item, not a live stream, and phone service for
        // the ringtone type. Only then does SetRingtoneService get the item, the playlist folder
        // and the type. A failed check shows a toast and stops.
        if (!isExternalStorageMounted()) {
            // cannot set ringtone
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));

            Toast.makeText(this, toastText,
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                // get the audio item
                AudioItem selectedItem =
                        playlist.isValidIndex(position) ? playlist
                                .getItem(position) : null;
                if (selectedItem != null) {

                    // check whether it's a live stream
                    if (selectedItem.streamType.isLive()) {
                        // can't set live stream as ringtone
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        // can't set ringtone without phone service
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // launch the SetRingtone service
                    Intent intent =
                            new Intent(this,
                                    SetRingtoneService.class);
                    intent.putExtra(
                            "com.garvaro.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    intent.putExtra(
                            "com.garvaro.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.garvaro.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    // we couldn't get the current item
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // we have no playlist
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Method to get the name for the specified RingtoneManager type
     * @param type  the RingtoneManager type identifier
     * @return the name of the given ringtone type
     */
    private String getRingtoneTypeName(int type) {
        // Names only the three RingtoneManager types this activity uses; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: "
                        + type);
        }
    }

    /**
     * Creates the track info dialog and the progress dialog shown while
     * loading track info
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // With the legacy dialog API this runs once per id. The dialog is then cached and reused
        // until removeDialog discards it, after which the next showDialog builds a fresh one.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // inflate the layout
                LayoutInflater layoutInflater =
                        LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = layoutInflater.inflate(
                        R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a later save records the dialog as
                // closed.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // we're done
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                // create the dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                listener)
                        .setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;

            case DIALOG_LOAD_TRACK_INFO:
                // Cancelling the progress dialog cancels the running loader, forgets the item, and
                // removes the cached dialog so the next request prepares a new one. With no loader
                // running, nothing happens.
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            // reset our task field
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            // remove the dialog
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }

                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }

        return dialog;
    }

    /**
     * Method to prepare to show a dialog which has been previously created.
     * This method will be called every time a dialog is about to be shown.
     * @param id        the dialog ID
     * @param dialog    the dialog object
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every display of a managed dialog, including re-creation after a
        // configuration change. Filling views and starting loaders here therefore covers both the
        // first show and the restore.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Filled only while showingTrackInfo is set. A missing title shows the no-title
            // string. Each optional section (artist, album, year, stream stats, description) shows
            // its heading, divider and text only when its text is non-empty; otherwise all three
            // are GONE.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // set up the title
                    TextView titleView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // set up the artist
                    View header = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set up the album
                    header = trackInfoView
                            .findViewById(R.id.album_heading);
                    line = trackInfoView
                            .findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    // Same visibility rule for the album section.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set up the year
                    header = trackInfoView
                            .findViewById(R.id.year_heading);
                    line = trackInfoView
                            .findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    // Same visibility rule for the year section.
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set up the Shoutcast/Icecast info
                    header = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    // The stream stats section is empty for file items, because the file loader
                    // path sets its text to an empty string.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set up the description
                    header = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView
                            .findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    // Showing the description also restores the saved scroll offset.
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // restore the scroll position
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView
                                            .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted because the ScrollView has no laid-out height yet; an
                                // immediate scrollTo would be clamped to 0.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            // Picks a loader by item kind. Live streams fetch stream stats from the url unless
            // that url failed last time; assets read their file descriptor from the APK; all other
            // items go to RemoteInfoLoader with their url. A null pending item only removes the
            // progress dialog.
            case DIALOG_LOAD_TRACK_INFO:
                // set up the task to update the track info dialog
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        // Example: after a failed fetch, lastBadUrl equals this url, so a second
                        // request skips the network and shows the item's own data with
                        // TrackStats.empty().
                        if (isNewUrl(audioItem.url)) {
                            // start the task to get data from a URL
                            pendingTrackItem = audioItem;
                            TrackInfoFetcher.Callback callback =
                                    new TrackInfoFetcher.Callback() {

                                        @Override
                                        public void trackStatsFetched(
                                                final TrackStats trackStats) {
                                            // lastBadUrl is volatile because this callback may run
                                            // off the main thread; showTrackInfo posts its UI work
                                            // to the handler either way.
                                            if (trackStats != null) {
                                                // we got data
                                                lastBadUrl = null;
                                                showTrackInfo(audioItem, trackStats);
                                            } else {
                                                // remember the bad item to
                                                // avoid trying it again
                                                lastBadUrl = audioItem.url;
                                                showTrackInfo(audioItem, null);
                                            }
                                        }
                                    };
                            TrackInfoFetcher fetcher = new TrackInfoFetcher(
                                    callback);
                            trackInfoLoader = fetcher;
                            // The loader reference was stored first, so a cancel from the progress
                            // dialog can stop it.
                            fetcher.execute(new String[]{audioItem.url});
                            return;
                        }
                        // use the information of the item only
                        showTrackInfo(audioItem,
                                TrackStats.empty());
                        return;
                    }

                    // start the task to get data from a file
                    pendingTrackItem = audioItem;

                    // trackStatsFetched stays empty because the file and asset loaders report
                    // through infoFetched.
                    InfoLoader.Callback callback =
                            new InfoLoader.Callback() {

                                @Override
                                public void trackStatsFetched(
                                        final TrackStats trackStats) {
                                }

                                @Override
                                public void infoFetched(
                                        final AudioInfo info) {
                                    // An unreadable file falls back to the item's own title and
                                    // description.
                                    if (info == null) {
                                        // couldn't read the file, show the item's own info
                                        showTrackInfo(audioItem, null);
                                        return;
                                    }

                                    // Cleared before posting, so a cancel from the progress dialog
                                    // after this point finds no loader and does nothing.
                                    pendingTrackItem = null;
                                    trackInfoLoader = null;

                                    // display it on the main thread
                                    if (handler != null) {
                                        handler.post(
                                                new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        removeDialog(DIALOG_LOAD_TRACK_INFO);

                                                        // The file's title is used only when the item has a
                                                        // title and the file has one too. Example: item
                                                        // "Intro" with file title "Intro (Live)" shows
                                                        // "Intro (Live)". An item with no title keeps null,
                                                        // which onPrepareDialog shows as the no-title
                                                        // string.
                                                        if (audioItem.title == null
                                                                || info.hasNoTitle()) {
                                                            trackInfoTitle = audioItem.title;
                                                        } else {
                                                            trackInfoTitle = info.title;
                                                        }
                                                        trackInfoArtist = info.artist;
                                                        trackInfoAlbum = info.album;
                                                        trackInfoYear = info.year;
                                                        // Stream stats are blank for files, which hides that
                                                        // section.
                                                        trackInfoShoutcast = "";
                                                        trackInfoDescription = info.description;
                                                        trackInfoScrollY = 0;

                                                        showingTrackInfo = true;
                                                        showDialog(DIALOG_TRACK_INFO);
                                                    }
                                                });
                                    }
                                }
                            };

                    // The asset path joins the playlist folder and the url with a slash: folder
                    // audio and url song.mp3 give audio/song.mp3, and a null or empty folder uses
                    // the url alone. AssetManager.openFd opens only assets stored uncompressed,
                    // and throws an IOException for a missing or compressed asset.
                    if (audioItem.isAsset()) {
                        // get info from an asset
                        AssetInfoLoader assetLoader =
                                new AssetInfoLoader(callback);
                        trackInfoLoader = assetLoader;

                        try {
                            // get the URI
                            String uri = audioItem.url;

                            // find the Audio item's folder
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + uri : uri;

                            // process the asset
                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // On failure the loader is dropped and the dialog falls back to the
                            // item's own info.
                            e.printStackTrace();

                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(
                                        new Runnable() {

                                            @Override
                                            public void run() {
                                                // show the item's own info
                                                showTrackInfo(audioItem, null);
                                            }
                                        });
                            }
                            return;
                        }
                    }

                    // get info from a file
                    RemoteInfoLoader remoteLoader =
                            new RemoteInfoLoader(callback);
                    // Kept in trackInfoLoader so the progress dialog's cancel and onDestroy can
                    // cancel it.
                    trackInfoLoader = remoteLoader;

                    // process the selected file
                    remoteLoader.execute(new String[]{audioItem.url});
                    return;
                }

                // There is no item to load, so the progress dialog is removed on the main thread.
                if (handler != null) {
                    handler.post(
                            new Runnable() {

                                @Override
                                public void run() {
                                    trackInfoLoader = null;
                                    pendingTrackItem = null;

                                    // remove the dialog
                                    removeDialog(DIALOG_LOAD_TRACK_INFO);
                                }
                            });
                }
                break;

            default:
                break;
        }
    }

    /*
     * Method to determine whether the url is new or the same as the contents
     * of lastBadUrl
	 */
    private boolean isNewUrl(String url) {
        // A null url is never new; while lastBadUrl is null, any non-null url counts as new.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Method to request expansion of the playlist and start our refresh
     * progress indicator
     */
    private void expandPlaylist() {

        // set the expand request
        Intent intent = new Intent(
                "com.garvaro.Audio243363.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio243363_PlaylistManager.class);

        // build new playlist first because we're about to use it
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        // Unlike the non-expandable path in onCreate, the builder receives no resources here; the
        // resource ids travel as intent extras. The stashed list carries the name, id and current
        // modes.
        builder.name = "Audio243363/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // stash the pending playlist
        Audio243363_PlaylistManager.setCurrentPlaylist(builder.build());

        // request expansion of the playlist
        intent.putExtra(
                "com.garvaro.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio243363_track_files);
        intent.putExtra(
                "com.garvaro.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio243363_track_titles);
        intent.putExtra(
                "com.garvaro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio243363_track_descriptions);
        intent.putExtra(
                "com.garvaro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio243363_track_types);
        intent.putExtra(
                "com.garvaro.PlaylistManager.extra.FILENAME",
                "Audio243363_playlist.json");
        // save after expanding
        intent.putExtra(
                "com.garvaro.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The refresh action view then stays expanded until a PLAYLIST_EXPANDED or ERROR_EXPANDING
        // broadcast, or onStop, stops it.
        startService(intent);

        startRefreshProgress();

    }

    /**
     * Method to request a playlist by starting the playlist manager service
     * with a load intent
     * @param maxAgeMilliseconds the maximum age of a saved playlist
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // set the load request
        Intent intent = new Intent(
                "com.garvaro.Audio243363.PlaylistManager.action.LOAD",
                null, this, Audio243363_PlaylistManager.class);
        // The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which triggers an expand.
        intent.putExtra(
                "com.garvaro.PlaylistManager.extra.FILENAME",
                "Audio243363_playlist.json");
        intent.putExtra(
                "com.garvaro.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Show track info in dialog
     * @param item the track item
     * @param stats the stats associated with the track
     */
    void showTrackInfo(final AudioItem item,
                               final TrackStats stats) {

        // clear reference to item because we're done with it
        pendingTrackItem = null;

        // reference to the loader is no longer needed
        trackInfoLoader = null;

        // show the dialog with the given text
        if (handler != null) {
            // The pending fields are cleared at once on the caller's thread. The dialog swap is
            // posted, so it runs on the main thread even when a loader callback calls this.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // remove the pending dialog
                    removeDialog(DIALOG_LOAD_TRACK_INFO);

                    // == compares identity, so only the very instance returned by
                    // TrackStats.empty() counts as no stats, as does null. Both show the item's
                    // title and blank stream text.
                    if (stats == null
                            || stats == TrackStats.empty()) {
                        // we have no track stats, display info from
                        // the AudioItem
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // we have stats -- add the extra properties from the
                        // stats info
                        String lineSeparator = System
                                .getProperty("line.separator");
                        // Example: details "128k stream" give a title made of the item title, two
                        // line separators and "128k stream". Empty details leave the plain title.
                        if (stats.getDetails().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator
                                    + lineSeparator + stats.getDetails();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online 0 means offline; any other value means online. The stream text
                        // has five lines (status, current and unique listeners, peak, maximum and
                        // bitrate), joined by the platform line separator.
                        String statusString = stats.online == 0 ? getString(R.string.metadata_status_offline)
                                : getString(R.string.metadata_status_online);
                        String countsString = getString(
                                R.string.metadata_current_listeners,
                                stats.currentListeners,
                                stats.uniqueListeners);
                        String peakString = getString(R.string.metadata_peak_listeners,
                                stats.peakListeners);
                        String maxString = getString(R.string.metadata_max_listeners,
                                stats.maxListeners);
                        String bitrateString = getString(R.string.metadata_bitrate,
                                stats.bitrate);
                        trackInfoShoutcast = statusString
                                + lineSeparator + countsString
                                + lineSeparator + peakString
                                + lineSeparator + maxString
                                + lineSeparator + bitrateString;
                    }
                    // Stream items have no artist, album or year here, so those sections are
                    // hidden; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // set before showing the dialog, in case the dialog
                    // gets redisplayed after an orientation change
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }


    /**
     * Method to start playback of the track at the given position
     * @param position The position to play
     */
    private void playTrack(int position) {
        // The current index is set first so the adapter and the service agree, and the item is
        // read through the adapter to confirm the position exists. The service then gets our list
        // and a PLAY intent for the index. When the service is not yet bound, the same intent is
        // used to bind, and the UI refresh is left to onServiceConnected.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // get the playlist info at the given position
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem =
                adapter != null ? (AudioItem) adapter.getItem(position)
                        : null;
        if (audioItem != null && audioService != null) {
            // Start at the beginning of the playlist and play the track
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayIntentAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.garvaro.extra.TRACK_INDEX", position);
            startService(intent);

            // reset track title view
            trackTitleView = null;

            if (!serviceBound) {
                // bind to the service
                bindRequested = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            // set UI state according to the playlist
            updatePlaybackUi();
        }
    }

    /*
     * Every 1000ms, updates the progress indicator with the current time
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // Reschedules itself through the seek bar only while the service reports playing, so
            // the loop ends on its own after a pause or stop. When getPosition returns -1, the
            // time text shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // repeat while playing
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /*
     * Sets the total time based on the total time of the selected track
     */
    private void setTotalTime(String time) {
        // Looks up and caches the total-time view on first use; a missing view is skipped.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Same lazy lookup and caching for the current-time view, which stopTimeBlink and the blink
     * task also rely on.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState and the checks
     * against the no-track string still see it.
     */
    private void setTrackTitle(String statusText) {
        // save status text
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    @Override
    public void onStart() {
        // Binds both services and registers the three local receivers; onStop undoes each step,
        // and the flag and null checks keep a repeated onStart from binding or registering twice.
        // updatePlaybackUi runs last, before any connection callback, so the controls show the
        // idle state until the service connects.
        super.onStart();

        // get player type on startup so it will be ready
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the AudioService
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The START intent also serves as the bind intent. BIND_AUTO_CREATE creates the
            // service if needed, and onServiceConnected arrives later on the main thread.
            Intent intent = new Intent("com.garvaro.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.garvaro.extra.PLAYER_TYPE",
                    0);

            bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Bind the AudioCacheService
        if (!cacheConnected) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // register dynamic receivers
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.garvaro.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.garvaro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("com.garvaro.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvaro.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvaro.broadcast.ERROR");
            // An intent without categories still matches a filter that lists CATEGORY_DEFAULT, so
            // adding it does not narrow which broadcasts arrive.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // setRingtoneReceiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.garvaro.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garvaro.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // instantiate the broadcast receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        // playlistManagerReceiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.garvaro.Audio243363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.garvaro.Audio243363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.garvaro.Audio243363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.garvaro.Audio243363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garvaro.Audio243363.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        // set UI state according to the playlist
        updatePlaybackUi();
    }

    /**
     * Update the playback UI to reflect the playlist status.
     */
    private void updatePlaybackUi() {
        // The seek bar is found again on every call because onStop clears the field. With our list
        // in the service, the bar is enabled and loaded with duration and position, the progress
        // loop starts if playing, and a seek listener is installed. Otherwise the controls return
        // to the idle state with the no-track title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {

                // we are playing from our list
                seekBar.setEnabled(true);

                // check whether we have a track
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when it is missing or shows the no-track text,
                    // so an error message from the service stays visible.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    // get the current progress value
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // set the time indicators
                    progress = audioService.getDuration();
                    String durationString;
                    // A duration of -1 shows as 0:00.
                    if (progress != -1) {
                        durationString = TimeFormatter.format(progress);
                    } else {
                        durationString = "0:00";
                    }
                    setTotalTime(durationString);
                    // start the progress indicator
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // seek when the user moves the bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress,
                                                  boolean fromTouch) {
                        // Only user drags seek. setProgress calls from progressRunnable and the
                        // broadcasts also reach this method, but with fromTouch false. The time
                        // text follows the drag even when the service has moved to another list,
                        // but a seek is sent only for our list.
                        if (fromTouch) {
                            if (audioService != null) {
                                // position was changed by user
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }
                });

                // set play and pause button states
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // unset play button and pause button states
                updatePlayPauseButtons(false);

                // unset progress indicator and time index
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // reset the title to the default text
                setTrackTitle(getString(R.string.no_track));

                // get rid of blinking
                stopTimeBlink();

                // update the recycler adapter regardless of the current item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates play/pause button visibility based on playback state
     * @param playing True if playing; false if not
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service is on our list; otherwise play shows. When
        // both views exist, exactly one of them is visible after each call.
        if (playing && isCurrentPlaylistPlaying()) {
            // get play button if we have it
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                // we are playing, so hide the play button
                playButton.setVisibility(View.GONE);
            }

            // make pause visible
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            // get play button if we have it
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                // we are not playing, so make play button visible
                playButton.setVisibility(View.VISIBLE);
            }

            // get pause button if we have it
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                // we are not playing, so hide the pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are rechecked, and only they resume ads here. Statuses other than
        // EXPANDED and SAVED leave the current list as it is.
        if (playlistExpandable) {
            AdLoader.resume();

            // check on the status of the playlist
            PlaylistStatus status = Audio243363_PlaylistManager
                    .readStatus(this);
            // An expanded list that was never saved is expanded again. A saved list is reloaded if
            // it is at most one day old.
            if (status == PlaylistStatus.EXPANDED) {
                // start expanding
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // start loading
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before startService, so the manager
     * already has it when the SAVE intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.garvaro.Audio243363.PlaylistManager.action.SAVE",
                null, this, Audio243363_PlaylistManager.class);
        intent.putExtra(
                "com.garvaro.PlaylistManager.extra.FILENAME",
                "Audio243363_playlist.json");

        // hand the playlist to the playlist manager
        Audio243363_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onStop() {
        // Saves the list, cancels the cache sync, unbinds both services, unregisters the
        // receivers, drops cached views and stops the refresh action view. Broadcasts sent while
        // stopped are not received; onStart rebuilds the UI through updatePlaybackUi and the
        // connection callback.
        super.onStop();

        if (playlistExpandable) {
            // don't save the list if we are already saving it
            if (!Audio243363_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // cancel the background cache task
        if (cacheTask != null) {
            // cancel(true) also interrupts the worker thread. doInBackground checks isCancelled on
            // every loop pass, and onPostExecute does not run after a cancel.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // remove service connection if service is bound
        if (serviceBound) {
            // remove connection, but server can remain running in background
            unbindService(serviceConnection);
            // Clearing bindRequested lets the next onStart bind again.
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
        }

        // unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // clear saved views
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Does nothing without the time view. The view is made visible after stopping, so a blink
     * never ends on the hidden phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any running info loader and drops the pending item and the service reference
        // before the base teardown.
        if (trackInfoLoader != null) {
            // ensure the info loader is stopped
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause, so it persists in preferences even if the
        // process is later killed.
        super.onPause();

        // get the current list position for the remember last position feature
        saveListPosition();

        // Cleared on every pause. onRetainCustomNonConfigurationInstance, which runs later during
        // a configuration change, sets it again.
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Blinks the current time while playback is paused
     */
    private BlinkTask timeBlinker =
            new BlinkTask(new Runnable() {

                // Each tick flips the time view between visible and invisible. The timing comes
                // from BlinkTask, which is started on pause and stopped by stopTimeBlink.
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        // set visible / invisible
                        if (timeBlinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            });

    /*
     * Task that syncs the cache states of the playlist's items with the cache
     * service and the player service
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; the task reads the activity's playlist and services from its
         * background thread through this reference.
         */
        Audio243363 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {

                // Both policies are read once per run: keepFiles decides whether a cached file
                // counts, and downloadFiles whether queued items are started.
                boolean keepFiles = CachePolicy.canKeepFiles();
                boolean downloadFiles = CachePolicy.canDownload();

                if (activity.audioService != null) {
                    // we need to sync our playlist with the service's
                    boolean serviceActive = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    // With the service on another list, the empty item is compared instead, and
                    // serviceActive being false already keeps every row out of the current-item
                    // update.
                    AudioItem currentItem = serviceActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int position = 0; position < trackCount
                            && !isCancelled(); position++) {
                        AudioItem audioItem =
                                activity.playlist.getItem(position);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.url;
                        boolean audioItemIsCurrent = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);

                            // A pinned item is marked not completed when its file is gone or files
                            // may not be kept.
                            if (item.pinned) {
                                boolean cached = keepFiles && activity.cacheFileExists(item.fileName);

                                if (!cached) {
                                    activity.audioCacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.State.DOWNLOADED) {
                                boolean cached = keepFiles && activity.cacheFileExists(item.fileName);

                                if (cached) {
                                    activity.audioCacheService.setCompleted(uri, true);
                                } else {
                                    activity.audioCacheService.onStatusChanged(uri, CacheItem.State.NONE);
                                }
                                changed = true;
                            }

                            // get the cache item's state
                            CacheItem.State cacheState = item.state;
                            // Queued items start downloading when the policy allows it and the
                            // item is cacheable and not live.
                            if (downloadFiles && cacheState == CacheItem.State.QUEUED) {
                                // download it if possible
                                if (audioItem.isCacheable() && !audioItem.streamType.isLive()) {
                                    activity.audioCacheService.downloadFile(audioItem.url);
                                }
                            } else if (cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING) {
                                // stop items that are no longer being played
                                if (!serviceActive || !audioItemIsCurrent) {
                                    // An item still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    activity.audioCacheService.onStatusChanged(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // update the state of the current item
                        if (serviceActive && audioItemIsCurrent) {
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service changes
                            // nothing.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.onStatusChanged(uri, CacheItem.State.STREAMING);
                                } else {
                                    activity.audioCacheService.onStatusChanged(uri, CacheItem.State.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.onStatusChanged(uri, CacheItem.State.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // there is no service, so all of our tracks are in a
                    // stopped state
                    int trackCount = activity.playlist.size();
                    // With no service bound, only pinned and downloaded items are checked against
                    // their files, and every state change marks the list as changed.
                    changed = false;
                    for (int position = 0; position < trackCount && !isCancelled(); position++) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.url;

                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);

                            if (item.pinned) {
                                boolean cached = keepFiles && activity.cacheFileExists(item.fileName);

                                if (cached) {
                                    continue;
                                }
                                activity.audioCacheService.setCompleted(uri, false);
                            } else {
                                if (item.state != CacheItem.State.DOWNLOADED) {
                                    continue;
                                }
                                boolean cached = keepFiles && activity.cacheFileExists(item.fileName);

                                if (cached) {
                                    activity.audioCacheService.setCompleted(uri, true);
                                } else {
                                    activity.audioCacheService.onStatusChanged(uri, CacheItem.State.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Returned as a Boolean by autoboxing and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread. The rows are redrawn only when the task was not cancelled
            // and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // update the recycler adapter if anything has changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


}
