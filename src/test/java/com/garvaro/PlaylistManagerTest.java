/*
 * Drives the two playlist managers, Audio243363_PlaylistManager and Audio243371_PlaylistManager,
 * through load, expand, save and cancel jobs under Robolectric, either through the Audio243363
 * screen or by starting the services directly with intents. One local receiver, registered in
 * setUp, turns every manager broadcast into an "ACTION:STATUS" string in log, so each test asserts
 * the exact order of the jobs' outcomes. The status comes from the broadcast's STATUS extra or,
 * when that is absent, from the sending manager's stored preferences. Helpers build the job
 * intents, read the titles the screen shows, and set either manager's static current playlist.
 */
package com.garvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The playlist managers' load, expand, save and cancel jobs, from the screen and by intent. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both managers form actions as prefix + "action.NAME" and broadcasts as prefix +
     * "broadcast.NAME", so these two prefixes are what keep the managers apart.
     */
    private static final String P63 = Audio243363_PlaylistManager.getActionPrefix();
    private static final String P71 = Audio243371_PlaylistManager.getPrefix();
    /**
     * Both managers share this extra-key prefix: each extra, for either manager, is X plus a name
     * such as FILENAME.
     */
    private static final String X = "com.garvaro.PlaylistManager.extra.";
    /**
     * The screen's manager saves to this file in app-private storage, which the tests read back
     * and rewrite as JSON.
     */
    private static final String FILE = "Audio243363_playlist.json";
    /**
     * The five titles after the shipped resource arrays are expanded, in list order; start() waits
     * for exactly this many rows.
     */
    private static final List<String> EXPANDED_TITLES =
            Arrays.asList("Intro", "Second Tone", "Third Tone", "Evening", "Garvaro Radio");

    private AppHost host;
    /**
     * Filled in arrival order by recorder and cleared by tests that only check their own later
     * jobs.
     */
    private final List<String> log = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // the broadcast and the status the manager reports or keeps in its preferences
            String status = intent.getStringExtra(X + "STATUS");
            // Chooses whose preferences to read when the broadcast carries no STATUS extra.
            boolean m63 = intent.getAction().startsWith(P63);
            // The regex drops everything up to "broadcast." and an optional "PLAYLIST_": prefix +
            // "broadcast.PLAYLIST_EXPANDED" with status SAVED becomes "EXPANDED:SAVED", and prefix
            // + "broadcast.ERROR" stays "ERROR".
            log.add(intent.getAction().replaceAll(".*broadcast\\.(PLAYLIST_)?", "") + ":"
                    + (status != null ? status : m63 ? Audio243363_PlaylistManager.readStatus(host.app)
                    : Audio243371_PlaylistManager.readStatus(host.app)));
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Five broadcasts for each of two prefixes gives ten actions in one filter.
        for (String prefix : new String[]{P63, P71}) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        // IntentFilter matching only requires an intent's categories to be in the filter, so this
        // category does not shut out broadcasts sent without one.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @Test
    public void firstStartExpandsTheShippedListAndSavesIt() throws Exception {
        // With no saved file the load fails as NOT_FOUND, and the screen then expands the shipped
        // list and saves it, giving the three entries asserted next.
        Audio243363 activity = start().get();
        assertEquals(Arrays.asList("NOT_LOADED:NOT_FOUND", "EXPANDED:SAVED", "SAVED:SAVED"), log);
        assertEquals(EXPANDED_TITLES, rows(activity));
        // The refresh item's action view is the busy indicator; it must be collapsed once the jobs
        // are done.
        assertFalse(refreshItem(activity).isActionViewExpanded());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(
                host.app.getFileStreamPath(FILE).toPath()), "UTF-8"));
        // Five files and titles, in the same order as EXPANDED_TITLES.
        assertEquals(5, saved.getJSONArray("files").length());
        assertEquals("Second Tone", saved.getJSONArray("titles").getString(1));
    }

    @Test
    public void nextStartLoadsTheSavedListAndAStaleOneIsExpandedAgain() throws Exception {
        // First run creates the file; stopping and running the queued work leaves it on disk
        // before the restart.
        ActivityController<Audio243363> screen = start();
        screen.pause().stop();
        host.run();
        log.clear();
        screen.restart().resume();
        host.run();
        // A second start finds a fresh file, so it loads instead of expanding.
        assertEquals(Arrays.asList("LOADED:FRESH", "SAVED:SAVED"), log);
        assertEquals(EXPANDED_TITLES, rows(screen.get()));

        screen.pause().stop();
        host.run();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                host.app.getFileStreamPath(FILE).toPath()), "UTF-8"));
        // Backdates the save by 25 hours (25 * 3600 * 1000 = 90,000,000 ms), which the next start
        // is expected to report as STALE and answer with a new expansion.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        // Written with openFileOutput under the same name, so the manager reads exactly this
        // edited JSON.
        OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        log.clear();
        screen.restart().resume();
        host.run();
        assertEquals(Arrays.asList("NOT_LOADED:STALE", "EXPANDED:SAVED", "SAVED:SAVED"), log);
        assertEquals(EXPANDED_TITLES, rows(screen.get()));
    }

    @Test
    public void refreshExpandsAgainWhileTheBusyIndicatorRuns() throws Exception {
        Audio243363 activity = start().get();
        log.clear();
        activity.onOptionsItemSelected(refreshItem(activity));
        // The indicator is expected to be showing already, before any queued job has run.
        assertTrue(refreshItem(activity).isActionViewExpanded());
        host.run();
        assertEquals(Arrays.asList("EXPANDED:SAVED", "SAVED:SAVED"), log);
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertEquals(EXPANDED_TITLES, rows(activity));
    }

    @Test
    public void screenStartedDuringAnExpansionWaitsWithTheBusyIndicator() throws Exception {
        // Fresh preferences report UNKNOWN; writing EXPANDING under the STATUS key makes the
        // screen start as if an expansion were running, and commit writes it before setup reads
        // it.
        assertEquals(PlaylistStatus.UNKNOWN, Audio243363_PlaylistManager.readStatus(host.app));
        host.app.getSharedPreferences(Audio243363_PlaylistManager.PREFERENCES_NAME, 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        ActivityController<Audio243363> screen = Robolectric.buildActivity(Audio243363.class).setup();
        assertTrue(refreshItem(screen.get()).isActionViewExpanded());
        // an expansion counts as loading and as saving: the screen neither loads nor saves
        screen.pause().stop();
        // Drains every service start; String.valueOf keeps a null action from throwing inside the
        // message.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertFalse(i.getAction(), String.valueOf(i.getAction()).startsWith(P63));
        }
    }

    @Test
    public void secondManagerLoadsExpandsAndSavesUnderItsOwnPrefix() throws Exception {
        // The file does not exist yet, so this first load yields NOT_LOADED:NOT_FOUND.
        host.app.startService(Audio243371_PlaylistManager.createLoadIntent(host.app, "list.json"));
        host.run();
        // The expansion works on the manager's current playlist, so one must be set first;
        // SAVE_AFTER_EXPANDING makes it write list.json too.
        Audio243371_PlaylistManager.setCurrentPlaylist(pendingPlaylist());
        host.app.startService(expandIntent(P71, Audio243371_PlaylistManager.class, "list.json"));
        host.run();
        assertEquals(EXPANDED_TITLES, Arrays.asList(Audio243371_PlaylistManager.getCurrentPlaylist().titles));
        // Clearing the playlist means the titles checked after the next load can only have come
        // from list.json.
        Audio243371_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(Audio243371_PlaylistManager.createLoadIntent(host.app, "list.json"));
        host.run();
        assertEquals(Arrays.asList("NOT_LOADED:NOT_FOUND", "EXPANDED:SAVED", "SAVED:SAVED",
                "LOADED:FRESH"), log);
        assertEquals(EXPANDED_TITLES, Arrays.asList(Audio243371_PlaylistManager.getCurrentPlaylist().titles));
    }

    @Test
    public void errorsEndInAnErrorBroadcastAndStatus() throws Exception {
        for (Class<?> manager : new Class<?>[]{Audio243363_PlaylistManager.class,
                Audio243371_PlaylistManager.class}) {
            String prefix = manager == Audio243371_PlaylistManager.class ? P71 : P63;
            log.clear();
            // An empty file name is expected to end the load in ERROR_LOADING.
            host.app.startService(new Intent(prefix + "action.LOAD", null, host.app, manager)
                    .putExtra(X + "FILENAME", ""));
            // With no current playlist both the expansion and the save fail, giving
            // ERROR_EXPANDING and then ERROR_SAVING.
            setCurrentPlaylist(manager, null);
            host.app.startService(expandIntent(prefix, manager, "list.json"));
            host.app.startService(saveIntent(prefix, manager, "list.json"));
            host.run();
            setCurrentPlaylist(manager, pendingPlaylist());
            // Even with a playlist set, an empty file name makes the save fail.
            host.app.startService(saveIntent(prefix, manager, ""));
            host.run();
            assertEquals(manager.getSimpleName(), Arrays.asList("ERROR:ERROR_LOADING",
                    "ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING"), log);
            // None of these failed jobs may leave list.json behind.
            assertFalse(host.app.getFileStreamPath("list.json").exists());
        }
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() throws Exception {
        for (Class<?> manager : new Class<?>[]{Audio243363_PlaylistManager.class,
                Audio243371_PlaylistManager.class}) {
            String prefix = manager == Audio243371_PlaylistManager.class ? P71 : P63;
            log.clear();
            cancelDuring(manager, new Intent(prefix + "action.LOAD", null, host.app, manager)
                    .putExtra(X + "FILENAME", "list.json"));
            setCurrentPlaylist(manager, pendingPlaylist());
            cancelDuring(manager, expandIntent(prefix, manager, "list.json"));
            assertEquals(manager.getSimpleName(),
                    Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), log);
        }
        // Each manager keeps its own status, and the last job each ran was the cancelled
        // expansion.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio243363_PlaylistManager.readStatus(host.app));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio243371_PlaylistManager.readStatus(host.app));
        // the pending list stays unexpanded
        assertEquals(0, Audio243363_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void aPlayWaitingOnAnExpansionPlaysTheExpandedList() throws Exception {
        for (Class<?> manager : new Class<?>[]{Audio243363_PlaylistManager.class,
                Audio243371_PlaylistManager.class}) {
            String prefix = manager == Audio243371_PlaylistManager.class ? P71 : P63;
            // Clearing the audio service's list means the expected titles can only come from the
            // expansion the play waits on.
            host.audioService.setPlaylist(null);
            setCurrentPlaylist(manager, pendingPlaylist());
            // Track index 1 of the expanded list is "Second Tone"; the PendingIntent wraps the
            // expand job that the PLAY waits on.
            host.app.startService(new Intent("com.garvaro.audio.action.PLAY", null, host.app, AudioService.class)
                    .putExtra("com.garvaro.extra.PLAYLIST_ID", "pending").putExtra("com.garvaro.extra.TRACK_INDEX", 1)
                    .putExtra("com.garvaro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                            expandIntent(prefix, manager, "list.json"), PendingIntent.FLAG_UPDATE_CURRENT)));
            host.run();
            assertEquals(manager.getSimpleName(), EXPANDED_TITLES, Arrays.asList(host.audioService.getPlaylist().titles));
            assertEquals("Second Tone", host.audioService.getCurrentItem().title);
        }
    }

    // Starts the job and a CANCEL on a new manager before its worker gets to the job, then stops
    // the manager as the CANCEL's stopSelf does.
    private void cancelDuring(Class<?> manager, Intent job) throws Exception {
        // Removing and destroying any existing instance makes host.service build a fresh manager,
        // so no earlier paused looper or job carries over.
        Service old = host.services.remove(manager);
        if (old != null) {
            old.onDestroy();
        }
        Service service = host.service(manager);
        // Reads IntentService's private worker looper by reflection; pausing it queues both start
        // commands unhandled, so the CANCEL is already waiting when the job would begin.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).pause();
        // Start ids 1 and 2 keep the job ahead of the CANCEL in the queue.
        service.onStartCommand(job, 0, 1);
        // Derives the CANCEL action from the job's action, for example prefix + "action.EXPAND"
        // becomes prefix + "action.CANCEL".
        service.onStartCommand(new Intent(job.getAction().replace("LOAD", "CANCEL")
                .replace("EXPAND", "CANCEL"), null, host.app, manager), 0, 2);
        host.run();
    }

    private ActivityController<Audio243363> start() throws Exception {
        // setup() takes the screen through create, start and resume.
        final ActivityController<Audio243363> screen = Robolectric.buildActivity(Audio243363.class).setup();
        // Polls until the adapter holds five items, that is until the expanded or loaded list is
        // shown.
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
                return adapter != null && adapter.getItemCount() == 5;
            }
        });
        return screen;
    }

    private static List<String> rows(Audio243363 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView has no child views until it is measured and laid out; the fixed 480 by
        // 1600 size gives the five rows room, so each row is read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    private static MenuItem refreshItem(Audio243363 activity) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
    }

    // the list the screen hands to the manager before an expansion (see Audio243363.expandPlaylist)
    private Playlist pendingPlaylist() {
        // The id "pending" is the one the PLAY intent names; the list is built with no tracks,
        // which the cancel test relies on.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.name = "Audio243363/playlist_1";
        builder.id = "pending";
        return builder.build();
    }

    private Intent expandIntent(String prefix, Class<?> manager, String file) {
        // Points the expansion at the four shipped arrays and asks it to save to file once done.
        return new Intent(prefix + "action.EXPAND", null, host.app, manager)
                .putExtra(X + "FILES_RES_ID", R.array.Audio243363_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio243363_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio243363_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio243363_track_types)
                .putExtra(X + "FILENAME", file)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent saveIntent(String prefix, Class<?> manager, String file) {
        return new Intent(prefix + "action.SAVE", null, host.app, manager).putExtra(X + "FILENAME", file);
    }

    private static void setCurrentPlaylist(Class<?> manager, Playlist playlist) {
        if (manager == Audio243371_PlaylistManager.class) {
            Audio243371_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio243363_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }
}
