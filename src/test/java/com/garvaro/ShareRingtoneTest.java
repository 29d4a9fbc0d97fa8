/*
 * Exercises sharing tracks and setting them as ringtone, notification or alarm sound from the
 * Audio243363 screen under Robolectric. launch opens the screen, waits for its five rows, lays out
 * the list so rows can be long-pressed, and collects every SetRingtoneService result broadcast
 * into results in arrival order. Tests reach the actions through the options menu, the long-press
 * dialog or a context menu built directly, answer the write-settings and storage permission
 * prompts, and serve a remote track from a local HTTP server. assertSet then checks the result
 * broadcast, the system default sound and the copied file's bytes.
 */
package com.garvaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareRingtoneTest {
    /**
     * Group ids of the context-menu items; find looks an item up by its group, not by its item id.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;
    private AppHost host;
    private ActivityController<Audio243363> controller;
    private Audio243363 activity;
    /**
     * assertSet reads these by index, so order matters: the first result is index 0.
     */
    private final List<Intent> results = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent);
        }
    };

    @Before
    public void launch() throws Exception {
        // The screen checks storage state when a sound is set, so it must read as mounted before
        // any test runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio243363.class).setup();
        activity = controller.get();
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits for the five rows, then lays the list out at a fixed size so its children exist
        // for performLongClick.
        host.await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 5);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
    }

    // LocalBroadcastManager is a static singleton: a screen left alive would take the next
    // test's playlist broadcasts and put its own current track into that list
    @After
    public void close() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        controller.pause().stop().destroy();
    }

    @Test
    public void shareMenuSendsThePlayingTrack() {
        // Clicking row 3 plays "Evening", and the share text is expected to name it with its file
        // address.
        activity.onTrackClick(3);
        host.run();
        assertEquals("Listening to Evening https://music.garvaro.com/tracks/evening.mp3", shareMenu());
    }

    @Test
    public void shareMenuFallsBackToCurrentItemThenDefaultText() {
        // Before anything plays the text falls back to a default; after a stop the last current
        // item, Intro, is still used.
        assertEquals("Listening to Garvaro Audio", shareMenu());
        activity.onTrackClick(0);
        host.run();
        activity.onOptionsItemSelected(menuItem(R.id.stop));
        host.run();
        assertEquals("Listening to Intro", shareMenu());
    }

    @Test
    public void contextShareSendsTheChosenTrack() {
        longPressAndChoose(3, "Share");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Evening https://music.garvaro.com/tracks/evening.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuSetsRingtoneNotificationAndAlarmSound() throws Exception {
        // With storage granted and write settings not blocked, the three choices below each
        // produce one result broadcast.
        grantStorage();
        // The expected results pair row 1 with second.wav, row 2 with third.wav and row 0 with
        // intro.wav, in that order.
        longPressAndChoose(1, "Set as ringtone");
        choose(2, NOTIFICATION);
        choose(0, ALARM);
        host.run();
        assertSet(0, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "second.wav");
        assertSet(1, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "third.wav");
        assertSet(2, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "intro.wav");
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogLeadsToTheSystemScreen() throws Exception {
        grantStorage();
        // An errored WRITE_SETTINGS mode makes the screen ask through a confirm dialog instead of
        // setting the sound.
        setCanWrite(false);
        choose(0, ALARM);
        android.support.v7.app.AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button must not open the system settings screen.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Each pass goes to the settings screen and back; a denied return adds no result and a
        // granted one adds the first, so the count is 0 and then 1.
        for (boolean granted : new boolean[]{false, true}) {
            choose(0, ALARM);
            click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
            assertEquals(Uri.parse("package:com.garvaro"), screen.intent.getData());
            setCanWrite(granted);
            // Result code 0 is RESULT_CANCELED, so the outcome rests on the write-settings mode
            // checked after return.
            shadowOf(activity).receiveResult(screen.intent, 0, null);
            host.run();
            assertEquals(granted ? 1 : 0, results.size());
        }
        assertSet(0, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "intro.wav");
    }

    @Test
    public void withoutStoragePermissionItsGrantSetsTheSound() throws Exception {
        // Without the storage permission the screen asks for it, and a denial must set nothing.
        choose(1, NOTIFICATION);
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        host.run();
        assertEquals(0, results.size());

        // With a rationale due, a dialog comes first and its positive button leads to the same
        // request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(1, NOTIFICATION);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        host.run();
        assertSet(0, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "second.wav");
    }

    @Test
    public void liveStreamNoStorageAndNoPhoneAreRefused() {
        grantStorage();
        // Row 4 is the live stream, which is refused with a toast.
        choose(4, RINGTONE);
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, ALARM);
        assertEquals("Unable to set the alarm sound without external storage",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // This menu is built while the device still reports a phone, so it holds a ringtone item;
        // menus built after PHONE_TYPE_NONE must not.
        ContextMenuBuilder menu = menu(0);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(find(menu(0), RINGTONE));
        // Choosing the old item after the phone is gone must still be refused with a toast.
        activity.onContextItemSelected(find(menu, RINGTONE));
        assertEquals("This device has no phone, so no ringtone can be set",
                ShadowToast.getTextOfLatestToast());
        host.run();
        assertEquals(0, results.size());
    }

    @Test
    public void serviceDownloadsARemoteTrackOrReportsAnError() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tones/bell.mp3");
            // Only the bell path answers 200 with a 4-byte body; any other path gets 404, and -1
            // means no body is sent.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 4 : -1);
            if (found) {
                exchange.getResponseBody().write(new byte[]{1, 2, 3, 4});
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/";
            // bell.mp3 is expected to give results[0] and gone.mp3 the error at results[1].
            for (String name : new String[]{"bell.mp3", "gone.mp3"}) {
                Intent intent = new Intent(activity, SetRingtoneService.class);
                intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                        new AudioItem(base + name, "Bell", "", AudioItem.StreamType.FILE));
                intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                activity.startService(intent);
                host.run();
            }
        } finally {
            // Stopped in finally so a failing start does not leave the port bound.
            server.stop(0);
        }
        assertSet(0, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "bell.mp3", new byte[]{1, 2, 3, 4});
        assertEquals(SetRingtoneService.ACTION_ERROR, results.get(1).getAction());
        assertEquals("HTTP 404", results.get(1).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
    }

    private void assertSet(int result, int type, String folder, String asset) throws Exception {
        // available() is taken as the asset's full length, and the read must return all of it
        // before the bytes are compared.
        try (InputStream in = activity.getAssets().open("Audio243363/" + asset)) {
            byte[] content = new byte[in.available()];
            assertEquals(content.length, in.read(content));
            assertSet(result, type, folder, asset, content);
        }
    }

    private void assertSet(int result, int type, String folder, String name, byte[] content)
            throws Exception {
        // The copy is expected in the public folder for the sound type, under the asset or remote
        // file name.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        Intent intent = results.get(result);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, intent.getAction());
        assertEquals(Uri.fromFile(file).toString(), intent.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
        // The system default for this type must point at the same file the broadcast reports.
        assertEquals(Uri.fromFile(file), RingtoneManager.getActualDefaultRingtoneUri(activity, type));
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    private String shareMenu() {
        activity.onOptionsItemSelected(menuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(id);
    }

    private void longPressAndChoose(int position, String title) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A long press opens a dialog whose list entries are MenuItems; the one whose title
        // matches is clicked.
        recycler.getChildAt(position).performLongClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((MenuItem) list.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
                return;
            }
        }
        // Fails the test when the dialog offers no item with that title.
        throw new AssertionError("no " + title);
    }

    private ContextMenuBuilder menu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu through the screen's own handler for the given row, without a long press.
        activity.onCreateTrackMenu(menu, position);
        return menu;
    }

    private static MenuItem find(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // No item in the group, as for the ringtone item on a phone-less device.
        return null;
    }

    private void choose(int position, int group) {
        activity.onContextItemSelected(find(menu(position), group));
    }

    private android.support.v7.app.AlertDialog latestDialog() {
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(android.support.v7.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs any work the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // answers the system's permission screen as Android does, through the activity result
    private void answerStoragePermission(int result) {
        String[] names = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Checks the request asked exactly for the storage permission before delivering the answer
        // to the started permission intent.
        assertArrayEquals(names, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void setCanWrite(boolean allowed) {
        // Sets the app op that decides whether the app may write system settings.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
