/*
 * Robolectric tests of the track info context action. Selecting it shows progress dialog 3 while
 * background lookups run; these read tags through MediaMetadataRetriever or stream stats from a
 * 7.html page, and dialog 2 then shows the results. Radio tests start either ContentServer on port
 * 8000 or, through serve, a small HttpServer on that port. serve lets a test swap the 7.html body
 * via servePage while statsHits counts requests. tearDown stops whichever server ran and resets
 * DataSource, so the descriptor transform of one test does not reach the next. awaitInfo polls the
 * main looper because the lookups finish on other threads.
 */
package com.mivorio.dev603083.app934728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import server.ContentServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Context menu "Track info" on each screen: the "getting track info" dialog, then the track info
 * dialog (dialog 3, then dialog 2), and the rules of the 7.html parser.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The stream URL of the radio screen; after an HTML error page, lastBadHtml holds exactly this
     * value.
     */
    private static final String LIVE = "http://localhost:8000/live";
    private HttpServer server;
    /**
     * Counts only /7.html requests, across every activity in a test, so a test can prove that a
     * page is not fetched again. It is atomic because the server's handler thread increments it.
     */
    private final AtomicInteger statsHits = new AtomicInteger();

    @After
    public void tearDown() {
        // server stays null in the tag-only tests, which start no server.
        if (server != null) {
            server.stop(0);
        }
        // Clears the file descriptor transform set by the asset test, together with the data
        // sources keyed through it.
        DataSource.reset();
    }

    @Test
    public void radioShowsListenersBitrateAndSongOfTheStream() throws Exception {
        server = ContentServer.start(8000, new File("stubs/content"));
        InputStream listener = new URL(LIVE).openStream();
        try {
            // Reading one byte opens a real listener connection, which is why the stats page then
            // reports one listener.
            listener.read();
            Phone phone = new Phone();
            Activity radio = open(phone, Radio254670.class).get();
            radio.onContextItemSelected(trackInfo(0));
            // Dialog 3 is the progress dialog shown while the lookup runs.
            Dialog progress = shadowOf(radio).getDialogById(3);
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
            Dialog info = awaitInfo(radio);
            // The title joins the station name, a blank line and the current song of the stream.
            assertEquals("Live\n\nLive tone", text(info, R.id.title_text));
            assertEquals("Stream online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 100\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        } finally {
            listener.close();
        }
    }

    @Test
    public void audio498380ShowsTheTagsOfAnAsset() throws Exception {
        Phone phone = new Phone();
        Activity audio = open(phone, Audio498380.class).get();
        // The asset's file descriptor differs per open; the offset of the asset in the package does not.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset;
        try (AssetFileDescriptor fd = audio.getAssets().openFd("Audio498380/track1.ogg")) {
            offset = fd.getStartOffset();
        }
        // The retriever sees the asset's descriptor, so its metadata must be registered under the
        // same transformed key built from the start offset.
        DataSource asset = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1939");

        audio.onContextItemSelected(trackInfo(0));
        // The progress dialog appears even for a local asset, before the tags are read.
        assertTrue(shadowOf(audio).getDialogById(3) instanceof ProgressDialog);
        Dialog info = awaitInfo(audio);
        assertEquals("Concert A", text(info, R.id.title_text));
        assertEquals("Tuner", text(info, R.id.artist_text));
        assertEquals("1939", text(info, R.id.year_text));
        // No album tag was added, so that row is hidden; the description is not among the metadata
        // added above.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A two-second 440 Hz tone", text(info, R.id.description_text));
    }

    /**
     * Robolectric's Activity keeps no managed dialogs across a rotation, so the test shows the
     * dialog that was open again, as the framework does from the saved state.
     */
    @Test
    public void audio498387TagsOfAFileSurviveRotation() throws Exception {
        String episode = "http://localhost:8000/audio/episode1.ogg";
        // Metadata is keyed by the URL, the data source used for this remote file.
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        Phone phone = new Phone();
        ActivityController<Audio498387> controller = open(phone, Audio498387.class);
        // Position 2 of this screen's list is the row titled Episode 1.
        controller.get().onContextItemSelected(trackInfo(2));
        assertTrue(shadowOf(controller.get()).getDialogById(3) instanceof ProgressDialog);

        // Rotating mid-lookup: once dialog 3 is shown again on the new activity, the results must
        // still arrive there as dialog 2.
        controller.recreate();
        phone.settle();
        controller.get().showDialog(3);
        Dialog info = awaitInfo(controller.get());
        assertEquals("Episode 1", text(info, R.id.title_text));
        assertEquals("Host", text(info, R.id.artist_text));

        // A second rotation while dialog 2 is open; showDialog(2) rebuilds it at once, with no
        // wait, including album and description.
        controller.recreate();
        phone.settle();
        controller.get().showDialog(2);
        info = shadowOf(controller.get()).getDialogById(2);
        assertEquals("Episode 1", text(info, R.id.title_text));
        assertEquals("Host", text(info, R.id.artist_text));
        assertEquals("Season 1", text(info, R.id.album_text));
        assertEquals("A short episode from the content server", text(info, R.id.description_text));
    }

    @Test
    public void offlineStatusIsShownAsOffline() throws Exception {
        // The fields read as listeners, status, peak, max, unique, bitrate and song. Here status 0
        // gives "Stream offline", listeners 3 with unique 2 gives "3 (2 unique)", and the song
        // goes into the title.
        serve("<html><body>3,0,5,100,2,64,Quiet hour</body></html>");
        Activity radio = open(new Phone(), Radio254670.class).get();
        radio.onContextItemSelected(trackInfo(0));
        Dialog info = awaitInfo(radio);
        assertEquals("Live\n\nQuiet hour", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream offline\nListeners: 3 (2 unique)\n"));
    }

    @Test
    public void shortOrMalformedLineGivesNoStats() throws Exception {
        // serve(null) only starts the server; the loop then sets servePage directly for each case.
        serve(null);
        Phone phone = new Phone();
        // The first line has three fields, too short; the second has "five" where a number is
        // needed. Both hide the stats row and leave the bare station name as the title.
        for (String page : new String[] {"<html><body>3,1,5</body></html>", "<html><body>3,1,five,100,2,64,X</body></html>"}) {
            servePage = page;
            Activity radio = open(phone, Radio254670.class).get();
            radio.onContextItemSelected(trackInfo(0));
            Dialog info = awaitInfo(radio);
            assertEquals("Live", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        }
        // Each of the two activities requested its page once.
        assertEquals(2, statsHits.get());
    }

    @Test
    public void htmlErrorPageIsKeptAsLastBadHtmlAndNotFetchedAgain() throws Exception {
        serve(null);
        Phone phone = new Phone();
        ActivityController<Radio254670> controller = open(phone, Radio254670.class);
        Radio254670 radio = controller.get();
        radio.onContextItemSelected(trackInfo(0));
        Dialog info = awaitInfo(radio);
        // The 404 body is stored as the stream URL in lastBadHtml, and the stats row is hidden.
        assertEquals(LIVE, radio.lastBadHtml);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Asked again, and after a rotation, the kept page is not fetched again.
        radio.onContextItemSelected(trackInfo(0));
        // Only the main looper is idled, with no polling for a request.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // A fresh activity built from the saved state, as after a rotation; the kept bad page must
        // survive it.
        radio = Robolectric.buildActivity(Radio254670.class).setup(saved).get();
        phone.settle();
        radio.onContextItemSelected(trackInfo(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Live", text(shadowOf(radio).getDialogById(2), R.id.title_text));
        // Only the first lookup reached the server; the two later ones reused lastBadHtml.
        assertEquals(1, statsHits.get());
    }

    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile String servePage;

    /** Serves page (null: an HTML 404 page) as /7.html on the content server's port, counting requests. */
    private void serve(String page) throws Exception {
        servePage = page;
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/", exchange -> {
            // The 404 page answers every other path, and also /7.html when servePage is null.
            String body = "<html><body><h1>404 Not Found</h1></body></html>";
            int code = 404;
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                statsHits.incrementAndGet();
                if (servePage != null) {
                    body = servePage;
                    code = 200;
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, which differs from the char count for
            // non-ASCII text.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    private static <T extends Activity> ActivityController<T> open(Phone phone, Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        phone.settle();
        return controller;
    }

    private static RoboMenuItem trackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // Group 6 marks the item as track info for the screens' onContextItemSelected, and the
        // item id carries the list position.
        item.setGroupId(6);
        return item;
    }

    /** Runs the main looper until the track info dialog shows; the lookups run on background threads. */
    private static Dialog awaitInfo(Activity activity) throws Exception {
        // 500 rounds of 20 ms give the background lookups about ten seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = shadowOf(activity).getDialogById(2);
            if (dialog != null && dialog.isShowing()) {
                // Once dialog 2 shows, dialog 3 must already be removed, not merely hidden.
                assertNull(shadowOf(activity).getDialogById(3));
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Checking visibility first means every text() call also proves that the row is shown.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
