/*
 * Builds the launcher activity under Robolectric and waits through AppHost until its playlist
 * adapter holds five rows. It then lays the list out at a fixed 480 by 1600 size so the rows exist
 * as child views. Next it prints the title, the rows, the track line and the menu. The printed
 * lines play no part in the outcome; only the assertions on the first three rows, the row count
 * and the idle track title decide it.
 */
package com.garvaro;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the launcher screen as a user would and prints what it shows; the README's start command
 * runs this test alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTheExpandedPlaylist() throws Exception {
        AppHost host = new AppHost();
        final Audio243363 activity = Robolectric.buildActivity(Audio243363.class).setup().get();
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter need not be present right after setup, so the test polls instead of reading
        // it at once; five is the row count asserted below.
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 5;
            }
        });
        // Without an explicit measure and layout the RecyclerView has no children and the loop
        // below would collect nothing; the 1600-pixel height must fit all five rows for the size
        // assertion to pass.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(text(row, R.id.title) + " - " + text(row, R.id.description));
        }
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (String row : rows) {
            System.out.println("Row: " + row);
        }
        System.out.println("Track: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }

        assertEquals("Intro - A short opening tone", rows.get(0));
        assertEquals("Second Tone - The tracks of the shipped M3U list", rows.get(1));
        assertEquals("Third Tone - The tracks of the shipped M3U list", rows.get(2));
        assertEquals(5, rows.size());
        // The track title still reads No track because nothing has been played yet.
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    /**
     * A view missing from the parent makes findViewById return null and the call fail with a
     * NullPointerException, so a wrong id fails the test instead of printing a blank.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
