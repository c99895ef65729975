/*
 * Sets sounds as ringtone, notification sound or alarm sound from a row's context menu and follows
 * the screens' permission dialogs. device() runs before each test: it mounts external storage,
 * replaces the media store provider and sets the WRITE_SETTINGS app op to MODE_DEFAULT. It also
 * registers a receiver that collects every RINGTONE_SET or ERROR broadcast of SetRingtoneService
 * into results. The tests open a screen, select a context item by row and menu group, answer
 * dialogs or permission results, then check the broadcasts, the copied file, the media store
 * insert and the default sound URI.
 */
package com.mivorio.dev603083.app934728;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import server.ContentServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** "Set as ringtone / notification sound / alarm sound" through the screens' permission flows. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String P = "com.mivorio.dev603083.app934728.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * A field initializer, so each test gets its own phone before device() configures it.
     */
    private final Phone phone = new Phone();
    /**
     * Every SetRingtoneService broadcast in the order received. An empty list means the service
     * reported nothing.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void device() {
        // as on a phone: storage mounted, and canWrite follows the WRITE_SETTINGS grant
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the media store as an app targeting SDK 28 sees it (rows with _data); Robolectric's
        // FakeMediaProvider applies the SDK 34 scoped-storage rules to every app
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        phone.app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), phone.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @Test
    public void grantedRingtoneCopiesTheAssetAndMakesItTheDefault() throws Exception {
        // With both permissions already granted, no dialog appears. Group 1 on row 0 sets "Tone A"
        // as the ringtone, as the ringtone folder checked below shows.
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, STORAGE);
        Audio498380 screen = open(Audio498380.class);
        select(screen, 0, 1);

        assertEquals(P + "SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
        File sound = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Tone A.ogg");
        // The copied file must be byte for byte the asset the row plays from the screen's folder.
        try (InputStream asset = phone.app.getAssets().open("Audio498380/track1.ogg")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(sound.toPath()));
        }
        // The first insert marks the file as a ringtone and not an alarm, with its path in the
        // data column.
        ContentValues row = shadowOf(phone.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(sound.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void askedPermissionsDownloadTheFileAndSetTheAlarm() throws Exception {
        HttpServer server = ContentServer.start(8000, new File("stubs/content"));
        try {
            Audio498387 screen = open(Audio498387.class);
            // Nothing is granted here, so group 3 on the remote row 2 first shows the app's own
            // prompt for the settings page.
            select(screen, 2, 3);
            // first the system settings page, opened from the app's own prompt
            clickDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // The settings page is started for result with request code 50, so the answer comes
            // back to this screen.
            assertEquals(50, settings.requestCode);
            shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
            // After the settings grant, the storage request is set to need a rationale, so the
            // app's explanation dialog comes before the system request.
            shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
            // then the storage permission, after the app's rationale
            clickDialog(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
            assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
            shadowOf(phone.app).grantPermissions(STORAGE);
            // The system's answer is delivered by hand with request code 3, the code the screen
            // used. The download and copy run while the phone settles.
            screen.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            phone.settle();
        } finally {
            server.stop(0);
        }
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
        File sound = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "Episode 1.ogg");
        // The alarm file must hold the bytes the server sent for episode1.ogg.
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/audio/episode1.ogg").toPath()), Files.readAllBytes(sound.toPath()));
        ContentValues row = shadowOf(phone.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadedTrackIsTakenFromTheCache() throws Exception {
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, STORAGE);
        Audio498380 screen = open(Audio498380.class);
        String uri = "http://localhost:8000/audio/episode1.ogg";
        HttpServer server = ContentServer.start(8000, new File("stubs/content"));
        try {
            // Group 12 on row 2 starts caching the remote track. The loop polls up to 200 times 25
            // ms, about 5 s, until the cache map lists the URI.
            select(screen, 2, 12);
            for (int i = 0; i < 200 && !AudioCacheService.getCacheMap("audio_cache.dat").isCached(uri); i++) {
                Thread.sleep(25);
                phone.settle();
            }
        } finally {
            server.stop(0);
        }
        // The server is stopped before this second choice, so setting the notification sound can
        // only succeed from the cached copy.
        select(screen, 2, 2);
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Episode 1.ogg").exists());
    }

    @Test
    public void refusedPermissionsSetNothing() throws Exception {
        Audio498380 screen = open(Audio498380.class);
        // the app's prompt for the settings page is declined
        select(screen, 0, 2);
        // Declining the app's prompt opens no settings page.
        clickDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // the settings page is left without granting
        select(screen, 0, 2);
        clickDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        // Returning from the settings page with RESULT_CANCELED and no grant asks for no storage
        // permission.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // settings granted, storage refused in the system prompt
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        select(screen, 0, 2);
        // With settings granted and no rationale set up, the storage permission is requested at
        // once, here with request code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        phone.settle();
        assertTrue(results.isEmpty());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Tone A.ogg").exists());
    }

    @Test
    public void noPhoneLiveStreamAndNoStorageShowTheirMessages() throws Exception {
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, STORAGE);
        Audio498387 screen = open(Audio498387.class);
        // With no phone type, row 0's context menu leaves out its group 1 item. A group 1 item
        // selected anyway only shows a toast.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(contextMenu(screen, 0), 1));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, a ringtone cannot be set.", ShadowToast.getTextOfLatestToast());
        // the list's remote row as a live stream
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(2).source = AudioItem.Source.STREAM;
        select(screen, 2, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // With storage unmounted, even a local row cannot be set as the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(screen, 0, 3);
        assertEquals("External storage is needed to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void serviceReportsErrors() throws Exception {
        // An asset name missing from the screen's folder and a remote file the server answers with
        // 404. Each run must end in an ERROR broadcast with a message.
        AudioItem missing = new AudioItem("none.ogg", "None", "", AudioItem.Source.ASSET);
        AudioItem gone = new AudioItem("http://localhost:8000/audio/none.ogg", "Gone", "", AudioItem.Source.REMOTE);
        HttpServer server = ContentServer.start(8000, new File("stubs/content"));
        try {
            runService(missing, "Audio498380", RingtoneManager.TYPE_NOTIFICATION);
            runService(gone, null, RingtoneManager.TYPE_ALARM);
        } finally {
            server.stop(0);
        }
        assertEquals(2, results.size());
        for (Intent error : results) {
            assertEquals(P + "SetRingtoneService.ERROR", error.getAction());
            assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        }
        // The remote failure's message carries the HTTP status, and no alarm default is set by
        // either failure.
        assertTrue(results.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Starts SetRingtoneService directly with the item, the folder to read assets from and the
     * sound type. The remote case passes a null folder.
     */
    private void runService(AudioItem item, String folder, int type) throws Exception {
        Intent intent = new Intent(phone.app, SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
        phone.app.startService(intent);
        phone.settle();
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        phone.settle();
        return activity;
    }

    /** The row's context menu as a long press builds it. */
    static Menu contextMenu(Activity activity, int row) {
        // The list is laid out first so the row exists. Its createContextMenu then fills a menu
        // builder just as a long press would.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item in the group, or null when the menu has none. The tests use a group
     * number to choose the kind of sound.
     */
    static MenuItem item(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(Activity activity, int row, int group) throws Exception {
        // The screen must report the item as handled before the phone settles.
        assertTrue(activity.onContextItemSelected(item(contextMenu(activity, row), group)));
        phone.settle();
    }

    private void clickDialog(int message, int button) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The newest dialog must show the expected message before the given button is pressed, so
        // a wrong dialog fails here instead of being answered.
        assertEquals(phone.app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(button).performClick();
        phone.settle();
    }
}
