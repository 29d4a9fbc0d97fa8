/*
 * Runs AudioCacheService, FileDownloader and AudioCacheSaver against a JDK HttpServer on a free
 * loopback port, and checks both the files they write and the local broadcasts they send. setUp
 * starts the server, passes four cache file names to registerCache with null, and subscribes one
 * receiver that reduces each action to a short name in events, so tests compare plain lists. The
 * server counts requests in hits, serves a slow path in two halves gated by the started and
 * release latches, a text/html path and a 404 path, so cancel, refusal and error cases happen in a
 * fixed order. tearDown stops the server, the pool and the service.
 */
package com.garvaro;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio cache service and its downloader, fed by a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Body of every response except the slow one; tests compare downloaded files against it
     * through read.
     */
    private static final String SONG = "fake mp3 bytes";
    private static final String EVENING = "https://music.garvaro.com/tracks/evening.mp3";
    /**
     * Prefix of every extra name the services read, as in X + "FROM_URI".
     */
    private static final String X = "com.garvaro.extra.";
    private HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Counts every request the server answers, including 404 and text/html replies; tests use it
     * to show that a cached or kept file was not fetched again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * started opens once the slow response has flushed its first 3 MiB, so a test knows the
     * transfer is mid-flight; release lets the handler finish, and the recorder opens it on
     * CANCELLED so the handler does not hold its thread for the full five seconds.
     */
    private final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Short event names in arrival order, such as FileDownloader.PROGRESS or status.QUEUED,
     * filtered later by only().
     */
    private final List<String> events = new ArrayList<>();
    private AppHost host;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops the package prefix and the broadcast segment, so
            // com.garvaro.FileDownloader.broadcast.CANCELLED becomes FileDownloader.CANCELLED.
            String action = intent.getAction().replace("com.garvaro.", "").replace("broadcast.", "");
            // Status changes are recorded by their STATUS extra, such as status.QUEUED, so the
            // order of states can be asserted apart from the other cache events.
            events.add(action.endsWith("STATUS_CHANGE") ? "status." + intent.getStringExtra(X + "STATUS") : action);
            if (action.equals("FileDownloader.CANCELLED")) {
                release.countDown();
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen one back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives the slow handler, which blocks on release, its own thread, so other
        // requests are still served meanwhile.
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.incrementAndGet();
            boolean slow = path.equals("/slow.mp3");
            // The slow body is 5 << 20 bytes, 5242880, and its full length is declared in the
            // headers; only the first 3 << 20 are written before the pause, so the client sees an
            // unfinished transfer.
            byte[] body = slow ? new byte[5 << 20] : SONG.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            // A 404 still carries the song body, so the ERROR expected for /missing.mp3 can only
            // come from the status code.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, slow ? 3 << 20 : body.length);
                if (slow) {
                    out.flush();
                    started.countDown();
                    // Waits at most five seconds, then writes the remaining 2 << 20 bytes; if the
                    // client has gone, that write throws and the catch below ends the exchange
                    // quietly.
                    release.await(5, TimeUnit.SECONDS);
                    out.write(body, 3 << 20, 2 << 20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        for (String name : new String[]{"audio_cache.dat", "Audio243363_cache.dat", "other.dat", "mine.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Only the actions listed here reach the recorder, so an assertion that an event is absent
        // covers only these actions.
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.garvaro.FileDownloader.broadcast." + action);
        }
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction("com.garvaro.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, and shutdownNow interrupts a slow handler still
        // waiting on release.
        server.stop(0);
        pool.shutdownNow();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        host.cacheService.onDestroy();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Starts the service through the application and then calls host.run() before returning; the
     * assertions that follow rely on the command having been processed by then.
     */
    private void start(Intent intent) {
        host.app.startService(intent);
        host.run();
    }

    /**
     * Builds an explicit intent to AudioCacheService whose action is the cache action prefix plus
     * the given name, DOWNLOAD or DELETE here, with the URL in FROM_URI.
     */
    private Intent cacheAction(String action, String url) {
        return new Intent("com.garvaro.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url);
    }

    /**
     * Keeps the order and strips the prefix, so only("status.") over [status.QUEUED,
     * FileDownloader.PROGRESS] gives [QUEUED].
     */
    private List<String> only(String prefix) {
        List<String> found = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith(prefix)) {
                found.add(event.substring(prefix.length()));
            }
        }
        return found;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    /**
     * The DOWNLOAD carries AUTOPLAY and a PendingIntent for AudioService's PLAY of track 0; the
     * playlist is set first so that index 0 is the downloaded URL, and the final current-item
     * check shows the pending intent fired after the download.
     */
    @Test
    public void downloadIntentCachesTheFileAndSendsTheAutoplayIntent() throws Exception {
        String url = url("/song.mp3");
        host.audioService.setPlaylist(new Playlist.PlaylistBuilder("p", "Audio243363/p").setTrackData(
                new String[]{url}, new String[]{"Song"}, new String[]{""}, new String[]{"url"}).build());
        Intent play = new Intent("com.garvaro.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 0);
        start(cacheAction("DOWNLOAD", url).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, 0)));

        // The exact lists pin both order and count: a single PROGRESS, and the cache's QUEUED
        // status before DOWNLOADING.
        assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), only("FileDownloader."));
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), only("status."));
        assertTrue(host.cacheService.isCached(url));
        assertTrue(host.cacheService.getFilePath(url).startsWith(host.cacheService.getCacheFolder()));
        assertEquals(SONG, read(host.cacheService.getFilePath(url)));
        assertEquals(url, host.audioService.getCurrentItem().url);
        // The shadow confirms the cache service has left the foreground once the download
        // finished.
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    /**
     * The first downloadFile fetches the file and events are then cleared, so only the second
     * call's events remain: it still returns true, sends only ALREADY_IN_CACHE among cache events
     * and leaves hits at 1.
     */
    @Test
    public void alreadyCachedFileIsNotFetchedAgain() throws Exception {
        String url = url("/song.mp3");
        host.cacheService.downloadFile(url);
        host.run();
        events.clear();

        assertTrue(host.cacheService.downloadFile(url));
        host.run();
        assertEquals(asList("ALREADY_IN_CACHE"), only("AudioCache."));
        assertEquals(1, hits.get());
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("/song.mp3");
        host.cacheService.downloadFile(url);
        host.run();
        final File file = new File(host.cacheService.getFilePath(url));
        assertTrue(file.exists());

        // The test waits for DELETED instead of asserting right after start(), and only then
        // checks that the file and the cache entry are gone.
        start(cacheAction("DELETE", url));
        host.await(() -> events.contains("AudioCache.DELETED"));
        assertFalse(file.exists());
        assertFalse(host.cacheService.isCached(url));
    }

    @Test
    public void cancelStopsTheTransfer() throws Exception {
        String url = url("/slow.mp3");
        host.cacheService.downloadFile(url);
        // The downloader's start command is taken from the services the app recorded and delivered
        // directly; started.await then confirms the first 3 MiB were sent before the cancel.
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        assertTrue(started.await(5, TimeUnit.SECONDS));

        host.cacheService.cancelDownload(url);
        host.run();
        assertTrue(events.contains("FileDownloader.CANCELLED"));
        assertFalse(events.contains("FileDownloader.DOWNLOADED") || events.contains("FileDownloader.ERROR"));
        // After the cancel the item is CANCELLED and the partial file is absent, and neither
        // DOWNLOADED nor ERROR was broadcast.
        assertEquals(CacheItem.State.CANCELLED, host.cacheService.getItem(url).state);
        assertFalse(new File(host.cacheService.getFilePath(url)).exists());
    }

    /**
     * A CANCEL intent with no FROM_URI or TO_PATH still stops the transfer already running in the
     * same downloader.
     */
    @Test
    public void cancelWithoutExtrasStopsWhateverRuns() throws Exception {
        String url = url("/slow.mp3");
        FileDownloader downloader = (FileDownloader) host.service(FileDownloader.class);
        downloader.onStartCommand(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", url)
                .putExtra(X + "TO_PATH", new File(host.app.getFilesDir(), "slow.mp3").getPath()), 0, 1);
        assertTrue(started.await(5, TimeUnit.SECONDS));

        downloader.onStartCommand(new Intent("com.garvaro.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class), 0, 2);
        host.run();
        assertTrue(events.contains("FileDownloader.CANCELLED"));
        assertFalse(events.contains("FileDownloader.DOWNLOADED") || events.contains("FileDownloader.ERROR"));
    }

    @Test
    public void downloaderKeepsAnExistingFileAndReportsErrors() throws Exception {
        File dir = host.app.getFilesDir();
        File old = new File(dir, "old.mp3");
        try (OutputStream out = new FileOutputStream(old)) {
            out.write("old".getBytes("UTF-8"));
        }
        // Each case uses OVERWRITE false and refuses text/html. /song.mp3 targets the existing
        // old.mp3 and expects DOWNLOADED with the file untouched. /page.mp3 is refused by MIME
        // type, /missing.mp3 gets a 404 and "not a url" never reaches the server; each of these
        // three expects ERROR and no new.mp3.
        for (String url : new String[]{url("/song.mp3"), url("/page.mp3"), url("/missing.mp3"), "not a url"}) {
            events.clear();
            boolean existing = url.endsWith("/song.mp3");
            File to = existing ? old : new File(dir, "new.mp3");
            ArrayList<String> refused = new ArrayList<>(asList("text/html"));
            start(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", url)
                    .putExtra(X + "TO_PATH", to.getPath()).putExtra(X + "OVERWRITE", false)
                    .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", refused));
            List<String> got = only("FileDownloader.");
            // remove(Object) drops the first DOWNLOADING if there is one, so cases that fail
            // before or after the transfer starts compare the same.
            got.remove("DOWNLOADING");
            assertEquals(url, asList(existing ? "DOWNLOADED" : "ERROR"), got);
            assertEquals(existing, to.exists());
        }
        assertEquals("old", read(old.getPath()));
        // Two hits means only /page.mp3 and /missing.mp3 reached the server: the existing file was
        // kept without a request and the bad URL failed before one.
        assertEquals(2, hits.get());
    }

    /**
     * setCompleted and onStatusChanged mark the URL downloaded in memory, and SAVE_CACHE writes
     * mine.dat, which AudioCacheMap.read reads back. Setting the state to NONE and then sending
     * LOAD_CACHE shows the load replaced memory from the file, restoring DOWNLOADED.
     */
    @Test
    public void saveAndLoadCacheFile() throws Exception {
        String a = url("/a.mp3");
        host.cacheService.selectCache("mine.dat");
        host.run();
        host.cacheService.setCompleted(a, true);
        host.cacheService.onStatusChanged(a, CacheItem.State.DOWNLOADED);
        start(new Intent("com.garvaro.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        assertTrue(events.contains("AudioCache.SAVED"));
        assertTrue(AudioCacheMap.read(host.app, "mine.dat", 8).isCached(a));

        host.cacheService.onStatusChanged(a, CacheItem.State.NONE);
        start(new Intent("com.garvaro.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        assertTrue(events.contains("AudioCache.LOADED"));
        assertEquals(CacheItem.State.DOWNLOADED, host.cacheService.getItem(a).state);
    }

    /**
     * The saver runs by hand from the recorded service start, and the status changes to NONE while
     * its SAVED broadcast is still queued on the main looper. SystemClock.sleep moves the
     * simulated clock 5 ms first. The second ONLY_IF_CHANGED save must then write NONE to the file
     * rather than treat the change as already saved.
     */
    @Test
    public void aChangeMadeWhileTheSaverWritesIsSavedByTheNextSave() throws Exception {
        String a = url("/a.mp3");
        host.cacheService.selectCache("mine.dat");
        host.run();
        host.cacheService.onStatusChanged(a, CacheItem.State.DOWNLOADED);
        Intent save = new Intent("com.garvaro.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "ONLY_IF_CHANGED", true);
        host.cacheService.onStartCommand(save, 0, 1);
        host.service(AudioCacheSaver.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // the saver has written the file; its SAVED broadcast waits on the main thread
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        SystemClock.sleep(5);
        host.cacheService.onStatusChanged(a, CacheItem.State.NONE);
        host.run();
        start(save);
        assertEquals(CacheItem.State.NONE, AudioCacheMap.read(host.app, "mine.dat", 8).getStatus(a));
    }

    /**
     * downloadFile is issued while audio_cache.dat is selected, and the service switches to
     * other.dat before the download is processed. The result lands in audio_cache.dat's saved map,
     * not in the now-selected in-memory cache.
     */
    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        String url = url("/song.mp3");
        host.cacheService.selectCache("audio_cache.dat");
        host.run();
        host.cacheService.downloadFile(url);
        host.cacheService.selectCache("other.dat");
        host.run();

        assertTrue(events.contains("AudioCache.DOWNLOADED"));
        assertFalse(host.cacheService.containsItem(url));
        AudioCacheMap saved = AudioCacheMap.read(host.app, "audio_cache.dat", 8);
        assertTrue(saved.isCached(url));
        assertEquals(SONG, read(saved.getFilePath(url)));
    }

    /** Writes a cache file holding the given URLs as downloaded to the given paths. */
    private void write(String name, String... urlsAndPaths) throws Exception {
        // Each URL and path pair is recorded as cached and DOWNLOADED in a fresh map; an odd
        // number of arguments fails with ArrayIndexOutOfBoundsException on the last URL.
        AudioCacheMap map = new AudioCacheMap(8, null);
        for (int i = 0; i < urlsAndPaths.length; i += 2) {
            map.setFilePath(urlsAndPaths[i], urlsAndPaths[i + 1]);
            map.setCached(urlsAndPaths[i], true);
            map.setStatus(urlsAndPaths[i], CacheItem.State.DOWNLOADED);
        }
        map.write(host.app, name);
    }

    @Test
    public void screenSelectsItsCacheAndMergesTheOldOne() throws Exception {
        String a = url("/a.mp3"), b = url("/b.mp3");
        write("audio_cache.dat", a, "/a");
        write("Audio243363_cache.dat", b, "/b");
        ActivityController<Audio243363> screen = Robolectric.buildActivity(Audio243363.class).setup();
        // The wait ends when Audio243363_cache.dat no longer exists; by then the service reports
        // both a, written to audio_cache.dat, and b, written to Audio243363_cache.dat, as cached.
        host.await(() -> !host.app.getFileStreamPath("Audio243363_cache.dat").exists());
        assertTrue(host.cacheService.isCached(a));
        assertTrue(host.cacheService.isCached(b));
        screen.pause().stop().destroy();
    }

    /**
     * External storage is reported mounted and both files exist when the screen starts, so both
     * entries load as cached. Deleting evening.mp3 and restarting the screen resets only that
     * entry to NONE, while intro.wav stays DOWNLOADED.
     */
    @Test
    public void syncResetsTheItemWhoseFileVanished() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File kept = new File(host.app.getFilesDir(), "intro.wav"), gone = new File(host.app.getFilesDir(), "evening.mp3");
        assertTrue(kept.createNewFile() && gone.createNewFile());
        write("audio_cache.dat", "intro.wav", kept.getPath(), EVENING, gone.getPath());
        ActivityController<Audio243363> screen = Robolectric.buildActivity(Audio243363.class).setup();
        final RecyclerView recycler = (RecyclerView) screen.get().findViewById(R.id.recycler);
        host.await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 5
                && host.cacheService.isCached(EVENING));

        assertTrue(gone.delete());
        screen.pause().stop().restart().start().resume();
        host.await(() -> host.cacheService.getItem(EVENING).state == CacheItem.State.NONE);
        assertEquals(CacheItem.State.DOWNLOADED, host.cacheService.getItem("intro.wav").state);
        screen.pause().stop().destroy();
    }
}
