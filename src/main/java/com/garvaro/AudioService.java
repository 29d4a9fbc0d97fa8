/*
 * Runs one MediaPlayer over the rows of a Playlist, driven by start commands for play, pause,
 * stop, previous and next, and by the player's prepared, completion, error and seek callbacks.
 * Each state change goes through setState, which mirrors it into the playlist and sends it as a
 * local broadcast, alongside track-changed, now-playing, position and error broadcasts. A PLAY for
 * another playlist id is parked in static pending fields while a supplied PendingIntent loads that
 * list. onPlaylistLoaded or onPlaylistExpanded then hand the list back, and the main thread sets
 * it and plays the parked row. The static instance links those callbacks to the running service
 * and is cleared in onDestroy.
 */
package com.garvaro;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The music player service: plays the tracks of one playlist with a MediaPlayer and reports its
 * state to the activities through local broadcasts.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from a new data source until onPrepared; isActive treats it like Playing.
     */
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Actions matched in onStartCommand; the getters below hand the last five to code that builds
     * intents for this service.
     */
    private static final String ACTION_START = "com.garvaro.audio.action.START";
    private static final String ACTION_PLAY = "com.garvaro.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.garvaro.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.garvaro.audio.action.STOP";
    private static final String ACTION_PREV = "com.garvaro.audio.action.PREV";
    private static final String ACTION_NEXT = "com.garvaro.audio.action.NEXT";

    /**
     * Extras of a PLAY intent: the row to play, the id of its playlist, and a PendingIntent that
     * loads that playlist when it is not the current one.
     */
    private static final String EXTRA_TRACK_INDEX = "com.garvaro.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.garvaro.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.garvaro.extra.PLAYLIST_LOAD_INTENT";

    // The running service, and the playlist and track that a PLAY is waiting for
    private static AudioService instance;
    /**
     * Volatile because onStartCommand writes it on the main thread while onPlaylistReady first
     * reads it on a manager's worker thread.
     */
    private static volatile String pendingPlaylistId;
    /**
     * Written in onStartCommand and read only inside the runnable posted to the main looper, so
     * both accesses happen on the main thread.
     */
    private static int pendingTrackIndex;

    public int playlistIndex;

    private Playlist playlist;
    /**
     * Starts Stopped, so a service destroyed before anything played sends no final state
     * broadcast.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private boolean resumePlayback;

    // The player, whether it is prepared, and the row and item it was given
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; seekTo, getPosition and getDuration check it
     * instead of touching an unprepared player.
     */
    private boolean prepared;
    /**
     * Stays -1 until the first play; with currentItem it decides whether play resumes a paused
     * track instead of reloading it.
     */
    private int currentIndex = -1;
    private AudioItem currentItem;

    private LocalBroadcastManager broadcastManager;

    String getPlayIntentAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published for onPlaylistReady, which runs in static context and needs the live service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The player is released before the Stopped broadcast goes out; a service already Stopped
        // skips the broadcast.
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action, so it matches no branch and nothing
        // happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the playlist's current row is played again, or row 0 when no
            // playlist is set yet.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A null id means the current playlist; for example id "b" while "a" is set parks the
            // row and id here instead of playing.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // not our list: have it loaded, and play once it arrives
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent will never deliver the list, so the wait is
                        // dropped.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                // no track chosen yet: start at the first track of the play order
                if (index == -1 && playlist != null && playlist.getCurrentIndex() == -1
                        && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    index = playlist.getCurrentIndex();
                }
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a Playing player is paused; in any other state the command is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous and advance move the playlist's own row first, so play then reads that row
            // back.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // ACTION_START only binds; there is nothing to do
        return START_NOT_STICKY;
    }

    /*
     * Plays the playlist's item at the given row, or resumes it when it is paused there
     */
    private void play(int index) {
        // Without a playlist, or with no item at that row, the call does nothing and the state
        // stays as it was.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // For example, Paused at row 3 with the same url, title and type: the existing player
        // simply starts again from where it stopped.
        if (state == PlaybackState.Paused && index == currentIndex && item.isSameAs(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // Only one MediaPlayer exists at a time; the old one is released before the new row is
        // recorded.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;

        // Listeners are attached before prepareAsync, which reports its outcome through them.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        player.setOnSeekCompleteListener(seekCompleteListener);

        // Track change, Preparing and the title are broadcast before the source opens, so screens
        // update even if opening then fails.
        Intent trackChanged = new Intent("com.garvaro.broadcast.TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        send(trackChanged);
        setState(PlaybackState.Preparing);
        sendNowPlayingText(item.title);

        try {
            if (item.isAsset()) {
                // Asset rows are relative to the playlist's folder: folder "music" and url "a.mp3"
                // give "music/a.mp3"; an empty folder uses the url as is.
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // prepareAsync returns at once; playback starts later in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened ends like a player error: released, Stopped, and an
            // ERROR broadcast.
            onPlayerError();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // An empty now-playing text tells the screens nothing is loaded.
        sendNowPlayingText("");
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player, keeping the position calls guarded.
        prepared = false;
    }

    private void onPlayerError() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The message names the current item through getTitle, or an empty title before the first
        // play.
        Intent error = new Intent("com.garvaro.broadcast.ERROR");
        error.putExtra("com.garvaro.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, getTitle()));
        send(error);
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set before start so position and duration can be read as soon as Playing is
            // broadcast.
            prepared = true;
            mp.start();
            setState(PlaybackState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // the playlist follows its repeat mode (ONE_TRACK stays on the same row)
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
                play(playlist.getCurrentIndex());
            } else {
                // With no next row, such as the last track with repeat off, playback stops and the
                // now-playing text is cleared.
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            onPlayerError();
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Screens learn the new position only here, once the seek finishes, not when seekTo is
            // called.
            Intent position = new Intent("com.garvaro.broadcast.POSITION_CHANGED");
            position.putExtra("com.garvaro.extra.SEEK_POSITION", mp.getCurrentPosition());
            send(position);
        }
    };

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so code holding only the playlist can read it.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent("com.garvaro.broadcast.STATE_CHANGED");
        intent.putExtra("com.garvaro.extra.STATE", newState.name());
        // This service always sends 0 as the player type.
        intent.putExtra("com.garvaro.extra.PLAYER_TYPE", 0);
        send(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent("com.garvaro.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.garvaro.extra.NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast gets the default category, so receivers filtering on it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist; the player keeps playing until the next action.
     */
    void setPlaylist(Playlist newPlaylist) {
        // A replaced playlist is marked Stopped because the service no longer plays from it.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The new playlist takes the service's current state, even while the player still
            // holds an item of the old list.
            playlist.playbackState = state;
        }
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    boolean hasTrack() {
        // A stop keeps currentItem, so the state is checked as well.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** @return the item last given to the player, null before the first */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    // The service never resumes on its own, so the activity's setting is only stored
    void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    Playlist.ShuffleMode getDefaultShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isStreaming() {
        // Follows the last item given to the player, even after a stop.
        return currentItem != null && currentItem.streamType.isLive();
    }

    void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        }
    }

    int getPosition() {
        // -1 means no prepared player, for example while Preparing or after a stop.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        onPlaylistReady(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistReady(expanded);
    }

    /*
     * Called from a manager's worker thread: plays the pending track when the list it waits for
     * has arrived
     */
    private static void onPlaylistReady(final Playlist ready) {
        // Checked on the worker thread to skip posting when no play is waiting; the posted check
        // repeats it because a later PLAY or a cancelled load may change the pending id first.
        if (ready == null || pendingPlaylistId == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && pendingPlaylistId != null
                        && pendingPlaylistId.equals(ready.id)) {
                    // Cleared before playing, so a second arrival of the same list does not replay
                    // the row.
                    pendingPlaylistId = null;
                    // setPlaylist marks the old list Stopped before the parked row plays from the
                    // new one.
                    instance.setPlaylist(ready);
                    instance.play(pendingTrackIndex);
                }
            }
        });
    }
}
