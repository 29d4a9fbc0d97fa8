/*
 * Drives the launcher screen and AudioService through clicks, menu choices and seek-bar callbacks
 * under Robolectric, with ShadowMediaPlayer in place of real playback, and tests Playlist and
 * TimeFormatter directly. open() creates an AppHost if none exists and waits for the five-row
 * list. The helpers tap, click and menu act on the screen and then call host.run(), and idle
 * advances the main looper's clock so track ends and scheduled errors fall due. Row text and
 * typeface show which row is current; closeScreen destroys whatever screen is still open.
 */
package com.garvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Playing music from the launcher screen through AudioService, and the rules under it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Created lazily by open(), so reopening the screen within one test keeps the same host.
     */
    private AppHost host;
    /**
     * Set to null by a test that destroys the screen itself, so closeScreen does not destroy it a
     * second time.
     */
    private ActivityController<Audio243363> screen;
    private Audio243363 a;

    @After
    public void closeScreen() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    private void open() throws Exception {
        if (host == null) {
            host = new AppHost();
        }
        screen = Robolectric.buildActivity(Audio243363.class).setup();
        a = screen.get();
        final RecyclerView list = a.findViewById(R.id.recycler);
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 5;
            }
        });
    }

    /**
     * Lays the list out at 480 by 1600 before each lookup so the row views exist; position is a
     * child index of the laid-out list, counted from its first attached row.
     */
    private TextView row(int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position).findViewById(R.id.title);
    }

    private void tap(int position) {
        ((View) row(position).getParent()).performClick();
        host.run();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.action_bar)).getMenu().findItem(id));
        host.run();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Advances the main looper's simulated time by ms, running whatever falls due in that span,
     * then runs the host.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /**
     * Reads the service's playlist, which can differ from the screen's own list a.playlist.
     */
    private int playing() {
        return host.audioService.getPlaylist().getCurrentIndex();
    }

    /**
     * Row 1 becomes current. The bar shows Second Tone with a total of 0:03, pause replaces play,
     * and the row's title gains a prefix and bold type.
     */
    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        open();
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("\u25B6 Second Tone", row(1).getText().toString());
        assertEquals(Typeface.BOLD, row(1).getTypeface().getStyle());
    }

    /**
     * idle(500) lets Intro run half a second, so after pause and play again the position is at
     * least 500 ms, showing that play resumes instead of restarting.
     */
    @Test
    public void buttonsDriveTheServiceList() throws Exception {
        open();
        click(R.id.play);
        assertEquals("Intro", text(R.id.track_title));
        idle(500);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertEquals("\u275A\u275A Intro", row(0).getText().toString());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertTrue(host.audioService.getPosition() >= 500);
        click(R.id.next);
        assertEquals("Second Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Intro", text(R.id.track_title));
    }

    /**
     * While the screen is stopped, the service switches to a two-track list and plays its second
     * track. On resume the screen shows No track, since the service is not playing the screen's
     * list. Next and prev then move only a.playlist, three nexts and a prev leaving it at index 1,
     * while the service still plays Other 2. Play then hands the screen's list to the service and
     * starts Second Tone.
     */
    @Test
    public void buttonsMoveTheScreensOwnListWhileTheServicePlaysAnother() throws Exception {
        open();
        screen.pause().stop();
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("other", "Audio243363/other");
        other.files = new String[]{"intro.wav", "second.wav"};
        other.titles = new String[]{"Other 1", "Other 2"};
        other.trackTypes = new String[]{"asset", "asset"};
        host.audioService.setPlaylist(other.build());
        host.app.startService(new Intent(host.audioService.getPlayIntentAction(), null, host.app,
                AudioService.class).putExtra("com.garvaro.extra.TRACK_INDEX", 1));
        screen.restart().resume();
        host.run();
        assertEquals("No track", text(R.id.track_title));
        assertFalse(shown(R.id.pause));
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals("Other 2", host.audioService.getTitle());
        assertEquals(1, a.playlist.getCurrentIndex());
        assertEquals(Typeface.BOLD, row(1).getTypeface().getStyle());
        click(R.id.play);
        assertEquals(a.playlist, host.audioService.getPlaylist());
        assertEquals("Second Tone", text(R.id.track_title));
    }

    /**
     * The listener is called as if the user moved the bar; 1500 ms seeks the player and shows
     * 0:01, since seconds are truncated.
     */
    @Test
    public void movingTheSeekBarSeeksThePlayer() throws Exception {
        open();
        tap(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.run();
        assertTrue(host.audioService.getPosition() >= 1500);
        assertEquals(1500, bar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    /**
     * From track 2, four nexts with shuffle on visit each of the other four tracks once, so sorted
     * they give [0, 1, 3, 4]. With shuffle off, next from 0 goes to 1. The repeat indicator cycles
     * through one song, all songs and off, each with its toast. The menu then sets single repeat
     * and shuffle on, and a fresh screen shows both checked with the service's list in ONE_TRACK.
     */
    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        open();
        tap(2);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        int[] order = new int[4];
        for (int i = 0; i < 4; i++) {
            click(R.id.next);
            order[i] = playing();
        }
        Arrays.sort(order);
        assertEquals("[0, 1, 3, 4]", Arrays.toString(order));
        menu(R.id.shuffle_mode_off);
        tap(0);
        click(R.id.next);
        assertEquals(1, playing());

        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);

        screen.pause().stop().destroy();
        open();
        Menu options = ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
        a.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
    }

    /**
     * Track 4 is the last row, and the test relies on it ending within 3100 ms. With repeat off
     * its end stops playback; with single repeat it restarts at 4. Switching to repeat all while
     * it plays makes the next end wrap round to Intro.
     */
    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        open();
        tap(4);
        idle(3100);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
        assertEquals("No track", text(R.id.track_title));
        menu(R.id.repeat_mode_single);
        tap(4);
        idle(3100);
        assertTrue(host.audioService.isPlaying());
        assertEquals(4, playing());
        menu(R.id.repeat_mode_all);
        idle(3000);
        assertEquals("Intro", text(R.id.track_title));
    }

    /**
     * requestLayout and idle(0) give the list its real size, where row 4 is not fully visible;
     * going to the current track scrolls until it is, with no toast. After stop there is no
     * current track, so the same menu item only shows a toast.
     */
    @Test
    public void goToCurrentTrackScrollsToItsRowAndStopLeavesOnlyTheToast() throws Exception {
        open();
        tap(4);
        RecyclerView list = a.findViewById(R.id.recycler);
        list.requestLayout();
        idle(0);
        assertTrue(a.layoutManager.findLastCompletelyVisibleItemPosition() < 4);
        menu(R.id.goto_current_track);
        assertEquals(4, a.layoutManager.findLastCompletelyVisibleItemPosition());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The first host's service is destroyed and a new host is created. The PLAY intent names this
     * screen's list and carries a PendingIntent that loads it, so the service must load the list
     * before it can play index 2, Third Tone, leaving the stored status FRESH.
     */
    @Test
    public void playForAnotherListLoadsItThenPlays() throws Exception {
        open();
        screen.pause().stop().destroy();
        screen = null;
        host.run();
        host.audioService.onDestroy();
        host = new AppHost();
        Intent load = Audio243363_PlaylistManager.createLoadIntent(host.app, "Audio243363_playlist.json");
        host.app.startService(new Intent("com.garvaro.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.garvaro.extra.TRACK_INDEX", 2)
                .putExtra("com.garvaro.extra.PLAYLIST_ID", Audio243363.class.getName())
                .putExtra("com.garvaro.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, load, 0)));
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.audioService.isPlaying();
            }
        });
        assertEquals(PlaylistStatus.FRESH, Audio243363_PlaylistManager.readStatus(host.app));
        assertEquals("Third Tone", host.audioService.getTitle());
    }

    /**
     * First the media player throws when given the evening track's data source, so tapping row 3
     * puts the error into the title. Then every source reports a 3000 ms length with an error
     * scheduled 500 ms in, and idle(600) passes that point, stopping playback with the error
     * title.
     */
    @Test
    public void playerErrorsReachTheTitle() throws Exception {
        open();
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                "https://music.garvaro.com/tracks/evening.mp3"), new IOException("unreachable"));
        tap(3);
        assertEquals("Unable to play Evening", text(R.id.track_title));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
                info.scheduleErrorAtOffset(500, 1, -1004);
                return info;
            }
        });
        tap(0);
        idle(600);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
        assertEquals("Unable to play Intro", text(R.id.track_title));
    }

    /**
     * Builds a three-track list with files a, b and c; a null mode is passed to the builder as is.
     */
    private static Playlist list(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "Audio243363/list");
        b.files = new String[]{"a", "b", "c"};
        b.titles = new String[]{"A", "B", "C"};
        b.repeatMode = repeat;
        b.shuffleMode = shuffle;
        return b.build();
    }

    /**
     * A fresh OFF list advances manually to index 0. At index 2 a completed track returns false
     * and stays put, and previous at 0 returns false. ONE_TRACK repeats only on completion, while
     * a manual advance moves on. ALL_TRACKS wraps from 2 to 0 on completion and back from 0 to 2
     * with previous.
     */
    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist off = list(Playlist.RepeatMode.OFF, null);
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());

        Playlist one = list(Playlist.RepeatMode.ONE_TRACK, null);
        one.setCurrentIndex(1);
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = list(Playlist.RepeatMode.ALL_TRACKS, null);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    /**
     * Shuffling from index 1 makes advancing visit 0 and 2 once each in some order and then return
     * false, since repeat is off. Switching to SEQUENTIAL makes advance follow row order again,
     * from 0 to 1 to 2.
     */
    @Test
    public void shuffleOrdersFromTheCurrentTrackAndOffFollowsTheRows() {
        Playlist p = list(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        p.setCurrentIndex(1);
        p.shuffle();
        boolean[] seen = new boolean[3];
        seen[1] = true;
        while (p.advance(Playlist.AdvanceReason.MANUAL)) {
            assertFalse(seen[p.getCurrentIndex()]);
            seen[p.getCurrentIndex()] = true;
        }
        assertEquals("[true, true, true]", Arrays.toString(seen));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(0);
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
    }

    /**
     * isSameAs ignores the repeat mode but compares the id, the titles and the files; null gives
     * false.
     */
    @Test
    public void isSameAsNeedsTheSameIdAndItems() {
        Playlist p = list(null, null);
        assertTrue(p.isSameAs(list(Playlist.RepeatMode.ALL_TRACKS, null)));
        assertFalse(p.isSameAs(null));
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("other", "Audio243363/list");
        b.files = p.files;
        b.titles = p.titles;
        assertFalse(p.isSameAs(b.build()));
        b.id = "id";
        b.titles = new String[]{"A", "B", "X"};
        assertFalse(p.isSameAs(b.build()));
        b.files = new String[]{"a", "b"};
        assertFalse(p.isSameAs(b.build()));
    }

    /**
     * Negative times show as 0:00, and seconds are truncated, so 59999 ms is 0:59. 605000 ms, 605
     * s, is 10:05 with no hour field, while 3723000 ms, 3723 s, gains one as 1:02:03.
     */
    @Test
    public void timesAreFormatted() {
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("10:05", TimeFormatter.format(605000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
