/*
 * Covers how each screen's playlist manager loads, expands, saves and reloads lists, and checks
 * the manager's own rules. A fresh Phone starts each test. listen() registers a local broadcast
 * receiver for one manager's five broadcasts and records each one in heard as "ACTION STATUS". A
 * content server on port 8000 serves the m3u and pls files from a stub folder and is stopped in
 * stopServer. Most tests open a screen, let the phone settle, then compare the broadcasts heard
 * and the titles read from the list's adapter.
 */
package com.mivorio.dev603083.app934728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import server.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

/**
 * Playlists as the screens use them: load a saved list or expand the resource arrays through
 * the screen's playlist manager, save it on leaving, reload it on return, and the manager rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Package prefix that begins every action and extra name the managers and the service use.
     */
    private static final String P = "com.mivorio.dev603083.app934728.";
    private static final String RADIO_FILE = "Radio254670_playlist.json";
    /**
     * The radio screen's playlist id, the screen's folder followed by its list name. saveRadioList
     * uses it so that the saved file belongs to the radio screen.
     */
    private static final String RADIO_ID = "Radio254670/radio_playlist_934728_603083_254670";

    private Phone phone;
    /** The managers' broadcasts, as "ACTION STATUS" (STATUS only when sent). */
    private final List<String> heard = new ArrayList<>();
    /**
     * Set only by startServer. It stays null in tests that need no server, so stopServer can skip
     * it.
     */
    private HttpServer server;

    /** A new broadcast manager first: screens left open by earlier tests would hear this test. */
    @Before
    public void startPhone() throws Exception {
        phone = new Phone();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void startServer(String folder) throws Exception {
        // Starts serving the given folder on port 8000, the port written into the playlists' URIs.
        server = ContentServer.start(8000, new File(folder));
    }

    /**
     * Each call adds a new receiver, so calling it twice for the same manager would record every
     * broadcast twice. For Radio254670 the filter action reads P +
     * "Radio254670.PlaylistManager.broadcast.PLAYLIST_SAVED", and the text after its last dot,
     * "PLAYLIST_SAVED", is what gets recorded.
     */
    private void listen(String manager) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(P + manager + ".PlaylistManager.broadcast." + action);
        }
        // The filter lists the default category so that broadcasts which carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                heard.add(status == null ? action : action + " " + status);
            }
        }, filter);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        phone.settle();
        return controller;
    }

    /**
     * Measures the list exactly 1080 wide and the given height, then lays it out. A small height
     * such as 100 leaves most rows off screen, which lets scrolling be tested.
     */
    private static RecyclerView list(Activity activity, int height) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return list;
    }

    /**
     * Reads every title from the adapter, including rows not laid out, so the result is the whole
     * list in its current order.
     */
    private static List<String> titles(Activity activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) list(activity, 1920).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** The title of the row shown as current, null if none. */
    private static String currentTitle(Activity activity) {
        // The child index is used as an adapter position. That holds here because the 1920 high
        // layout starts at the top of the list.
        RecyclerView list = list(activity, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                return ((PlaylistAdapter) list.getAdapter()).getItem(i).title;
            }
        }
        return null;
    }

    /**
     * Writes a one-track radio list under the radio screen's id and file name. Its saved file is
     * new, so a radio screen opened next loads it instead of expanding its resources.
     */
    private void saveRadioList(String title) throws Exception {
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(RADIO_ID, "radio_playlist_934728_603083_254670");
        saved.folder = "Radio254670";
        saved.addTracks(new String[] {"http://localhost:8000/live/one"}, new String[] {title}, new String[] {""}, new String[] {"stream"});
        new Playlist.PlaylistLoader(saved.build()).save(phone.app, RADIO_FILE);
    }

    @Test
    public void radioWithoutASavedListExpandsItsM3uAndSavesIt() throws Exception {
        startServer("stubs/content");
        listen("Radio254670");
        Activity radio = open(Radio254670.class).get();
        // Without a saved file the manager reports NOT_FOUND, then expands the resource list and
        // saves the result, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // The m3u row is replaced by its entries, each titled by its #EXTINF line.
        assertEquals(Arrays.asList("Live", "Station One", "Station Two"), titles(radio));
        // Position 2 is "Station Two", whose URI comes from the m3u file the server returns.
        assertEquals("http://localhost:8000/live/two", ((PlaylistAdapter) list(radio, 1920).getAdapter()).getItem(2).uri);
        assertTrue(phone.app.getFileStreamPath(RADIO_FILE).exists());
        // The status stored for the screen must agree with the last broadcast, SAVED.
        assertEquals(PlaylistStatus.SAVED, Radio254670_PlaylistManager.readStatus(radio));
    }

    @Test
    public void aSavedListUpToADayOldIsReusedAnOlderOneIsExpandedAgain() throws Exception {
        saveRadioList("Saved");
        listen("Radio254670");
        ActivityController<Radio254670> first = open(Radio254670.class);
        assertEquals(Arrays.asList("Saved"), titles(first.get()));
        // A file just written is fresh enough to load. The screen then saves it again, so LOADED
        // is followed by SAVED.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        first.pause().stop().destroy();
        phone.settle();

        File file = phone.app.getFileStreamPath(RADIO_FILE);
        // Moving the file's time back two days, 2 * 86400000 ms or 48 hours, puts it past the
        // one-day limit. The next load then reports STALE instead of loading it.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        heard.clear();
        Activity second = open(Radio254670.class).get();
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(0));
        // No server: the m3u row that cannot be fetched stays one live stream.
        assertEquals(Arrays.asList("Live", "Stations"), titles(second));
        AudioItem stations = ((PlaylistAdapter) list(second, 1920).getAdapter()).getItem(1);
        assertEquals(AudioItem.Source.STREAM, stations.source);
        assertEquals("http://localhost:8000/stations.m3u", stations.uri);
    }

    @Test
    public void anM3uThatFailsToDownloadStaysOneStream() throws Exception {
        // A folder without stations.m3u: the server answers 404.
        startServer("stubs/content/audio");
        listen("Radio254670");
        Activity radio = open(Radio254670.class).get();
        assertEquals(Arrays.asList("Live", "Stations"), titles(radio));
        // The first broadcast is the failed load of the missing file. The second is still EXPANDED
        // although the m3u could not be fetched.
        assertEquals("PLAYLIST_EXPANDED", heard.get(1));
    }

    @Test
    public void theListReturnsToItsScrollPosition() throws Exception {
        ActivityController<Audio498380> first = open(Audio498380.class);
        // With a list only 100 high, position 2 is below the visible rows until the list is
        // scrolled. The second layout applies the scroll before the screen is destroyed and saves
        // it.
        RecyclerView list = list(first.get(), 100);
        list.scrollToPosition(2);
        list(first.get(), 100);
        first.pause().stop().destroy();

        // The next screen scrolls when its saved list is back from the manager, before its first layout.
        Audio498380 second = Robolectric.buildActivity(Audio498380.class).create().start().resume().get();
        phone.settle();
        LinearLayoutManager layout = (LinearLayoutManager) list(second, 100).getLayoutManager();
        assertEquals(2, layout.findFirstCompletelyVisibleItemPosition());
    }

    /** Each screen with its rows once its m3u or pls row is expanded from the content server. */
    static final Object[][] EXPANDED = {
        {Audio498380.class, Arrays.asList("Tone A", "Tone B", "Episode 1", "Channel One", "Channel Two")},
        {Audio498387.class, Arrays.asList("Tone C", "Tone D", "Episode 1", "Station One", "Station Two")},
        {Radio254670.class, Arrays.asList("Live", "Station One", "Station Two")},
    };

    @Test
    @SuppressWarnings("unchecked")
    public void refreshFromTheMenuSpinsWhileTheListIsExpanded() throws Exception {
        startServer("stubs/content");
        for (Object[] screen : EXPANDED) {
            Activity activity = open((Class<Activity>) screen[0]).get();
            // The refresh item is taken from the options menu the screen has already built, so its
            // action view is the one the screen expands.
            MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
            heard.clear();
            // heard is cleared and a receiver for this screen is added, so only this screen's
            // refresh is recorded. Earlier screens' receivers listen to other managers.
            listen(activity.getClass().getSimpleName());
            activity.onOptionsItemSelected(refresh);
            // The refresh spinner shows as soon as the item is selected and closes once the
            // expansion has finished and the phone settles.
            assertTrue(refresh.isActionViewExpanded());
            phone.settle();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
            assertEquals(screen[1], titles(activity));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theListIsSavedOnLeavingAndReloadedOnReturn() throws Exception {
        for (Object[] screen : EXPANDED) {
            // The server is started again for each screen because the previous iteration stopped
            // it.
            startServer("stubs/content");
            ActivityController<Activity> controller = open((Class<Activity>) screen[0]);
            heard.clear();
            listen(controller.get().getClass().getSimpleName());
            // Leaving the screen (pause then stop) saves the list.
            controller.pause().stop();
            phone.settle();
            assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);
            server.stop(0);
            // Setting the field to null keeps stopServer from stopping this server a second time.
            server = null;
            controller.restart().start().resume();
            phone.settle();
            // Reloaded from the file: the list's entries stay although the server is gone.
            assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
            assertEquals(screen[1], titles(controller.get()));
        }
    }

    @Test
    public void aPlayForAListTheServiceDoesNotHoldLoadsItThroughItsManager() throws Exception {
        saveRadioList("Saved");
        // A PLAY command for the radio list, which the service does not hold, goes straight to the
        // service's onStartCommand. It carries a PendingIntent that makes the radio manager load
        // RADIO_FILE.
        Intent play = new Intent(P + "audio.action.PLAY", null, phone.app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 0);
        play.putExtra(P + "extra.PLAYER_TYPE", 3);
        play.putExtra(P + "extra.PLAYLIST_ID", RADIO_ID);
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(phone.app, 1,
                Radio254670_PlaylistManager.createLoadIntent(phone.app, RADIO_FILE), 0));
        phone.audioService.onStartCommand(play, 0, 1);
        phone.settle();
        // The service has loaded the saved one-track list through the manager and plays its only
        // track, "Saved".
        assertEquals(RADIO_ID, phone.audioService.getPlaylist().id);
        assertEquals("Saved", phone.audioService.getCurrentItem().title);
        assertFalse(phone.audioService.isStopped());
    }

    /** Every manager reports an unreadable file and a load after CANCEL the same way. */
    @Test
    @SuppressWarnings("unchecked")
    public void aFailedOrCancelledLoadIsReported() throws Exception {
        for (String manager : new String[] {"Audio498380", "Audio498383", "Audio498387", "Radio254670"}) {
            // The manager class name is built from the prefix and the screen name, for example P +
            // "Radio254670_PlaylistManager".
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(P + manager + "_PlaylistManager");
            heard.clear();
            listen(manager);
            try (FileOutputStream out = phone.app.openFileOutput("bad.json", 0)) {
                // A JSON document cut off after its opening bracket, so loading it must fail.
                out.write("{\"items\": [".getBytes("UTF-8"));
            }
            Intent load = new Intent(P + manager + ".PlaylistManager.action.LOAD", null, phone.app, type);
            load.putExtra(P + "PlaylistManager.extra.FILENAME", "bad.json");
            // The load is handled on this thread and reports NOT_LOADED with ERROR_LOADING.
            Robolectric.buildIntentService(type, load).create().handleIntent().destroy();

            // CANCEL reaches the second manager through onStartCommand before the queued load is
            // handled. That load is then reported as ERROR with CANCELLED_LOADING, not run.
            Intent cancel = new Intent(P + manager + ".PlaylistManager.action.CANCEL", null, phone.app, type);
            IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(type, load).create();
            service.get().onStartCommand(cancel, 0, 1);
            service.handleIntent().destroy();
            // The main looper is idled so that the broadcasts reach the receiver before the check.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(manager, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR CANCELLED_LOADING"), heard);
        }
    }

    private void click(Activity activity, int button) throws Exception {
        activity.findViewById(button).performClick();
        phone.settle();
    }

    @Test
    public void previousAndNextWrapAtTheListEnds() throws Exception {
        Activity audio = open(Audio498380.class).get();
        // No row is current at first. Previous from there picks the last row, "Channels", and Next
        // from the last row wraps to the first, "Tone A".
        assertEquals(null, currentTitle(audio));
        click(audio, R.id.prev);
        assertEquals("Channels", currentTitle(audio));
        click(audio, R.id.next);
        assertEquals("Tone A", currentTitle(audio));
        click(audio, R.id.prev);
        assertEquals("Channels", currentTitle(audio));
    }

    @Test
    public void afterAShuffleTheRowsShowTheNewOrderAndATapPlaysTheRowShown() throws Exception {
        Activity audio = open(Audio498380.class).get();
        // Two presses of Next from no selection make "Tone B" current before shuffle is turned on.
        click(audio, R.id.next);
        click(audio, R.id.next);
        click(audio, R.id.indicator_shuffle);
        // Shuffling keeps "Tone B" as the current row while the other rows change order.
        assertEquals("Tone B", currentTitle(audio));
        List<String> order = titles(audio);
        RecyclerView list = list(audio, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.title_text);
            assertEquals(order.get(i), row.getText().toString());
        }
        // The row is found by its position in the new order, so the tap must play what that row
        // shows, not what stood there before the shuffle.
        list.getChildAt(order.indexOf("Tone A")).performClick();
        phone.settle();
        assertEquals("Tone A", phone.audioService.getCurrentItem().title);
    }
}
