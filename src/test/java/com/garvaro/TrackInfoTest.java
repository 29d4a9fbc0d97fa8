/*
 * Robolectric tests of the "Track info" item in the long-press menu on two audio screens. Each
 * test starts a screen and waits for its five-row list. It then either registers tags for a
 * bundled asset with Robolectric's metadata reader, or swaps in a one-item live playlist served by
 * a local JDK HttpServer. Next it long-presses a row, picks the menu item, waits past the progress
 * dialog and checks which info rows show and what they say. The server and its request counter are
 * per-test state; the server is only created by showLiveItem and is stopped after each test.
 */
package com.garvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The context menu's track info item on both audio screens, for file tracks (tags from
 * Robolectric's tag reader) and live streams (a local server playing the Shoutcast server).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line texts are joined with the platform separator, so the app's output must
     * use the same one.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * The expected outcome maps this page's fields to 12 listeners, 20 unique, 30 peak, 100 max
     * and 128 kbps. The trailing "Night Song, Live" stays whole, comma included, as the song
     * title.
     */
    private static final String STATS_PAGE =
            "<html><body>12,1,30,100,20,128,Night Song, Live</body></html>";
    private static final String STATS_TEXT = "Server is online" + NL + "Listeners: 12 (20 unique)"
            + NL + "Peak listeners: 30" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps";

    /**
     * Supplies the polling await used wherever the app finishes its work after the triggering call
     * returns.
     */
    private final AppHost host = new AppHost();
    /**
     * Counts hits on the stats page across the whole test, so a second opening of the dialog can
     * be shown not to query again.
     */
    private final AtomicInteger statsRequests = new AtomicInteger();
    /**
     * Stays null in the file-track tests, which is why the teardown checks it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void launcherShowsTheTagsOfAFileTrack() throws Exception {
        Audio243363 activity = start(Audio243363.class);
        tagAsset(activity, "intro.wav");
        Dialog info = openInfo(activity, 0);
        // On this screen the title row shows the tag title, and no stats or description row
        // appears for a file track.
        assertRows(info, "Morning Tag", "Garvaro Band", "First Light", "2021", "", "");
    }

    @Test
    public void launcherShowsTheStatsOfALiveStream() throws Exception {
        Audio243363 activity = start(Audio243363.class);
        showLiveItem(activity, 200, STATS_PAGE);
        Dialog info = openInfo(activity, 0);
        // The title row is the item name, a blank line, then the song title parsed from the stats
        // page.
        assertRows(info, "Night Radio" + NL + NL + "Night Song, Live", "", "", "", STATS_TEXT,
                "Songs all night");
    }

    @Test
    public void launcherShowsTheItemOfAnUnreadableServerAndDoesNotAskAgain() throws Exception {
        Audio243363 activity = start(Audio243363.class);
        // A 404 with an empty body must leave only the item's own name and description.
        showLiveItem(activity, 404, "");
        showsTheItemAndDoesNotAskAgain(activity);
    }

    @Test
    public void secondScreenShowsStreamStatsThroughItsTrackCallback() throws Exception {
        Audio243371 activity = start(Audio243371.class);
        showLiveItem(activity, 200, STATS_PAGE);
        Dialog info = openInfo(activity, 0);
        assertRows(info, "Night Radio" + NL + NL + "Night Song, Live", "", "", "", STATS_TEXT,
                "Songs all night");
    }

    @Test
    public void secondScreenShowsFileTagsThroughItsDetailsCallback() throws Exception {
        Audio243371 activity = start(Audio243371.class);
        tagAsset(activity, "intro.wav");
        Dialog info = openInfo(activity, 0);
        // Unlike the first screen, the title and description here come from the playlist item,
        // while artist, album and year still come from the tags.
        assertRows(info, "Intro", "Garvaro Band", "First Light", "2021", "", "A short opening tone");
    }

    @Test
    public void secondScreenShowsTheItemOfAStreamWithoutStatsAndDoesNotAskAgain() throws Exception {
        Audio243371 activity = start(Audio243371.class);
        // A 200 page without the comma-separated fields counts as no stats, like the 404 case.
        showLiveItem(activity, 200, "<html><body>Server busy</body></html>");
        showsTheItemAndDoesNotAskAgain(activity);
    }

    @Test
    public void secondScreenToastsWhenTheFileCannotBeRead() throws Exception {
        Audio243371 activity = start(Audio243371.class);
        // Makes the reader throw for track 3's source, so the only expected outcome is a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                activity.playlist.getItem(3).url), new IllegalArgumentException("unreadable"));
        final Dialog progress = selectTrackInfo(activity, 3);
        host.await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The progress dialog is still the latest one, which proves no info dialog opened after
        // the failure.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    // the item's own info shows, and opening it again does not ask the server again
    private void showsTheItemAndDoesNotAskAgain(Audio243363 activity) throws Exception {
        Dialog info = openInfo(activity, 0);
        assertRows(info, "Night Radio", "", "", "", "", "Songs all night");
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Reopening must reuse the remembered result: the stats counter must still read 1 after
        // two openings.
        info = openInfo(activity, 0);
        assertRows(info, "Night Radio", "", "", "", "", "Songs all night");
        assertEquals(1, statsRequests.get());
    }

    private <T extends Audio243363> T start(Class<T> screen) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list is filled after setup, so this waits for all five rows; later tests rely on
        // positions 0 and 3 existing.
        host.await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 5);
        return activity;
    }

    /** The tag reader knows the asset by its offset in the app's package. */
    private void tagAsset(Audio243363 activity, String file) throws Exception {
        // The reader is keyed by a string built from the descriptor's start offset. Asset reads by
        // the app then match the key registered just below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource tags = DataSource.toDataSource("asset@" + activity.getAssets()
                .openFd(activity.playlist.folder + "/" + file).getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Tag");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Garvaro Band");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Light");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
    }

    /** Starts the local stats server and puts one live item on it into the screen's list. */
    private void showLiveItem(Audio243363 activity, int status, String page) throws Exception {
        // Port 0 lets the OS pick a free port, which is read back when building the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statsRequests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body
            // of any length. The empty 404 page therefore needs -1.
            exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.id = activity.getClass().getName();
        builder.name = "Audio243363/live";
        // One item whose URL points at the local server; the four arrays give its URL, name,
        // description and kind.
        builder.setTrackData(
                new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
                new String[]{"Night Radio"}, new String[]{"Songs all night"}, new String[]{"stream"});
        // Both the activity's field and the adapter get the new playlist, so row 0 and the item
        // the menu looks up are the same live item.
        activity.playlist = builder.build();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).setPlaylist(activity.playlist);
    }

    /** Long-presses the row and picks "Track info"; returns the progress dialog it shows. */
    private Dialog selectTrackInfo(Audio243363 activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measures and lays out at a fixed 480×1600 so rows exist as child views. getChildAt then
        // matches the adapter position because the list is not scrolled.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        assertTrue(recycler.getChildAt(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        // Item 0 was just checked to be "Track info", so clicking position 0 selects it.
        menu.getListView().performItemClick(null, 0, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage());
        return progress;
    }

    /** Opens the track info dialog on the row and waits until it shows. */
    private Dialog openInfo(Audio243363 activity, int position) throws Exception {
        final Dialog progress = selectTrackInfo(activity, position);
        // Waits for a dialog other than the progress one to be showing, which is the info dialog.
        host.await(() -> ShadowDialog.getLatestDialog() != progress
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Checks the title and the artist, album, year, server and description rows ("" = hidden). */
    private static void assertRows(Dialog info, String title, String... rows) {
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // Each row lists its heading, divider line and text view in that order. Index 2 is the
        // text checked below.
        int[][] ids = {
                {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < ids.length; i++) {
            // An empty expected string means the heading, line and text must all be GONE; anything
            // else means all three are VISIBLE and the text matches.
            int visibility = rows[i].isEmpty() ? View.GONE : View.VISIBLE;
            for (int id : ids[i]) {
                assertEquals("row " + i, visibility, info.findViewById(id).getVisibility());
            }
            if (!rows[i].isEmpty()) {
                assertEquals(rows[i], ((TextView) info.findViewById(ids[i][2])).getText().toString());
            }
        }
    }
}
