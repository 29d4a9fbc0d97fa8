/*
 * Builds the launcher Audio243363 and the second screen Audio243371 under Robolectric and drives
 * their toolbar menus, colours, views and teardown directly; every test creates an AppHost before
 * building an activity. parentTitles and item search the toolbar's menu by group or by title.
 * GpuCanvasShadow replaces the hardware canvas's texture-size queries so the size probe sees fixed
 * values.
 */
package com.garvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RecordingCanvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRecordingCanvas;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The options menu's other screens and email action, the toolbar and its colours, Glide's
 * configuration and the two custom views of audio_main.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /** A screen that says its toolbar is disabled; Robolectric starts it without a manifest entry. */
    public static class NoToolbarScreen extends Audio243363 {
        @Override
        protected boolean isToolbarEnabled() {
            return false;
        }
    }

    /**
     * Each screen lists only the other screen and Email Us in the parent group. Picking the other
     * screen starts its activity, which the shadow records rather than launches. The second screen
     * is then built from that recorded intent, so it starts exactly as the menu asked.
     */
    @Test
    public void menuOpensTheOtherScreen() {
        new AppHost();
        Audio243363 music = Robolectric.buildActivity(Audio243363.class).setup().get();
        assertEquals(Arrays.asList("More Music", "Email Us"), parentTitles(music));
        music.onOptionsItemSelected(item(music, "More Music"));
        Intent intent = shadowOf(music).getNextStartedActivity();
        assertEquals(Audio243371.class.getName(), intent.getComponent().getClassName());

        Audio243371 more = Robolectric.buildActivity(Audio243371.class, intent).setup().get();
        assertEquals("More Music", more.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Music", "Email Us"), parentTitles(more));
        more.onOptionsItemSelected(item(more, "Music"));
        assertEquals(Audio243363.class.getName(),
                shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailEntrySendsMailto() {
        new AppHost();
        Audio243363 music = Robolectric.buildActivity(Audio243363.class).setup().get();
        // The mail intent is only recorded by the shadow; the test checks its action, data,
        // recipient, subject and body text.
        music.onOptionsItemSelected(item(music, "Email Us"));
        Intent intent = shadowOf(music).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:music@garvaro.com", intent.getDataString());
        assertEquals("music@garvaro.com", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("About the Garvaro Audio app", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello,\n", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void toolbarTitleAndThemeColours() {
        new AppHost();
        Audio243363 music = Robolectric.buildActivity(Audio243363.class).setup().get();
        assertEquals("Music", music.getSupportActionBar().getTitle());
        // The expected literal must equal the theme's primary colour, which the controls
        // background, the track title text and the play button's SRC_IN tint all follow.
        int primary = 0xFF1565C0;
        assertEquals(primary, ((ColorDrawable) music.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(primary, ((TextView) music.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN),
                ((ImageView) music.findViewById(R.id.play)).getColorFilter());
        // the indicators take the toolbar theme's text colour
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((ImageView) music.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // A swatch sets the controls' background to its first colour and the time text and button
        // tints to its second.
        music.onToolbarSwatchReady(0xFF00796B, 0xFFFFC107);
        assertEquals(0xFF00796B, ((ColorDrawable) music.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xFFFFC107, ((TextView) music.findViewById(R.id.time_total)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(0xFFFFC107, PorterDuff.Mode.SRC_IN),
                ((ImageView) music.findViewById(R.id.next)).getColorFilter());
    }

    @Test
    public void actionBarHiddenWhenToolbarDisabled() {
        new AppHost();
        NoToolbarScreen screen = Robolectric.buildActivity(NoToolbarScreen.class).setup().get();
        // The action bar object still exists; only isShowing reports it hidden.
        assertFalse(screen.getSupportActionBar().isShowing());
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        // getDecodeFormat is not public, so reflection reads the format configured on the Glide
        // instance the activity's context yields.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        new AppHost();
        Audio243363 music = Robolectric.buildActivity(Audio243363.class).setup().get();
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(music)));
    }

    @Test
    @Config(shadows = GpuCanvasShadow.class)
    public void rootRecordsMaxTextureSizeOnceWhenHardwareAccelerated() {
        new AppHost();
        Audio243363 music = Robolectric.buildActivity(Audio243363.class).setup().get();
        View root = (View) music.findViewById(R.id.recycler).getParent();
        GraphicsUtils.maxBitmapWidth = 0;
        GraphicsUtils.maxBitmapHeight = 0;
        // the hardware renderer records the window's views into display lists, as on a device
        music.getWindow().getDecorView().updateDisplayListIfDirty();
        assertEquals(4096, GraphicsUtils.maxBitmapWidth);
        assertEquals(8192, GraphicsUtils.maxBitmapHeight);

        // With the width reset to 0 and a view invalidated, a second display-list pass leaves it
        // at 0, showing the limit is recorded only the first time.
        GraphicsUtils.maxBitmapWidth = 0;
        root.invalidate();
        music.getWindow().getDecorView().updateDisplayListIfDirty();
        assertEquals(0, GraphicsUtils.maxBitmapWidth);
    }

    @Test
    public void playlistReleasesItsAdapterWhenDetached() throws Exception {
        AppHost host = new AppHost();
        ActivityController<Audio243363> controller = Robolectric.buildActivity(Audio243363.class).setup();
        final RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        host.await(() -> recycler.getAdapter() != null);
        // Destroying the activity detaches the list, and its adapter is then null.
        controller.pause().stop().destroy();
        assertNull(recycler.getAdapter());
    }

    /**
     * Collects, in menu order, the titles of items in AndromoActivity.MENU_GROUP_PARENT only;
     * items in other groups are skipped.
     */
    private static List<String> parentTitles(AndromoActivity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == AndromoActivity.MENU_GROUP_PARENT) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /**
     * Returns the first item whose title matches exactly; a missing title throws AssertionError
     * naming it, so the test fails clearly.
     */
    private static MenuItem item(AndromoActivity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The GPU's texture limit, as a hardware-accelerated canvas reports it. */
    @Implements(value = RecordingCanvas.class, isInAndroidSdk = false)
    public static class GpuCanvasShadow extends ShadowRecordingCanvas {
        @Implementation
        protected static int nGetMaximumTextureWidth() {
            return 4096;
        }

        @Implementation
        protected static int nGetMaximumTextureHeight() {
            return 8192;
        }
    }
}
