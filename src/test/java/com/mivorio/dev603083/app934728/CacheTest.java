/*
 * Exercises caching and downloading end to end. Each test opens a screen through its launcher
 * intent and picks a context-menu group on the episode row. It then settles the phone until
 * AudioCacheService, FileDownloader and AudioService reach the expected state. setUp starts a
 * content server on port 8000 serving stubs/content and creates a fresh Phone, and tearDown stops
 * the server. A recording media-info provider logs every source the player opens in played, so a
 * test can tell whether the cached file or the URL was played.
 */
package com.mivorio.dev603083.app934728;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import server.ContentServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Cache and downloads: the remote row's context-menu groups 11-19. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The URL the episode row points at; the content server maps it to
     * stubs/content/audio/episode1.ogg.
     */
    private static final String EPISODE = "http://localhost:8000/audio/episode1.ogg";
    /**
     * The episode's position in the list. select() checks that the chosen menu item's id equals
     * this row.
     */
    private static final int EPISODE_ROW = 2;

    private HttpServer server;
    private Phone phone;
    /**
     * Every data source handed to the player, in order; last(played) is the most recent one.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(8000, new File("stubs/content"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        newProcess();
        // Installed after newProcess, because building a Phone installs its own non-recording
        // provider. A later newProcess call therefore drops this recorder.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadStoresTheFileUnderTheDownloadNotification() throws Exception {
        Activity screen = open(Audio498380.class).get();
        select(screen, 12);
        // Group 12 queues a download. The foreground notification is already up while the item is
        // still QUEUED, because the transfer runs on another thread.
        Notification notification = shadowOf(phone.cacheService).getLastForegroundNotification();
        assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(CacheItem.CacheState.QUEUED, phone.cacheService.getItem(EPISODE).state);

        await(() -> phone.cacheService.isItemCached(EPISODE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, phone.cacheService.getItem(EPISODE).state);
        // The cached copy must equal the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/audio/episode1.ogg").toPath()),
                Files.readAllBytes(new File(phone.cacheService.getCachedPath(EPISODE)).toPath()));
        assertTrue(shadowOf(phone.cacheService).isForegroundStopped());
    }

    @Test
    public void aRowShowsItsTracksCacheMark() throws Exception {
        Activity screen = open(Audio498380.class).get();
        // Before any download, the row's cache mark is hidden.
        assertEquals(View.GONE, mark(screen, 0).getVisibility());
        select(screen, 12);
        await(() -> phone.cacheService.isItemCached(EPISODE));
        // A second screen listing the same URL shows the mark, so the marks come from the shared
        // cache and not from the screen that downloaded.
        Activity other = open(Audio498387.class).get();
        assertEquals("Downloaded", mark(other, EPISODE_ROW).getText().toString());
        assertEquals(View.VISIBLE, mark(other, EPISODE_ROW).getVisibility());
    }

    private static TextView mark(Activity screen, int row) {
        return PlaybackTest.row(screen, row).findViewById(R.id.cache_state_text);
    }

    @Test
    public void onlyAStartedDownloadHoldsTheForeground() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the download request starts nothing, so no foreground
        // notification is ever posted.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity screen = open(Audio498380.class).get();
        select(screen, 12);
        assertNull(shadowOf(phone.cacheService).getLastForegroundNotification());

        // Restores the saved network info and repeats the same menu choice, which now downloads.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        select(screen, 12);
        await(() -> phone.cacheService.isItemCached(EPISODE));
        // The last download done: the service leaves the foreground and saves the cache marks.
        assertTrue(shadowOf(phone.cacheService).isForegroundStopped());
        assertTrue(screen.getFileStreamPath("audio_cache.dat").exists());
        // Already in the cache: nothing starts, so the service stays out of the foreground.
        select(screen, 12);
        phone.settle();
        assertTrue(shadowOf(phone.cacheService).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayStartsTheCachedCopyWhenDone() throws Exception {
        Activity screen = open(Audio498387.class).get();
        // Group 11 downloads and then plays. The player must receive the cached path, not the URL.
        select(screen, 11);
        await(() -> phone.audioService.isPlaying());
        assertEquals(EPISODE, phone.audioService.getCurrentItem().uri);
        assertEquals(DataSource.toDataSource(phone.cacheService.getCachedPath(EPISODE)), last(played));
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        CountDownLatch resume = new CountDownLatch(1);
        // Replaces the episode with a response that declares 5<<20 = 5,242,880 bytes but sends
        // only 3,145,728 before blocking on resume. This keeps the download in progress long
        // enough to cancel it.
        server.createContext("/audio/episode1.ogg", exchange -> {
            try {
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                exchange.sendResponseHeaders(200, 5 << 20);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[3 << 20]);
                out.flush();
                // Waits at most 10 seconds; if the client has gone, the write fails and the
                // exception is ignored.
                resume.await(10, TimeUnit.SECONDS);
                out.write(new byte[2 << 20]);
            } catch (IOException | InterruptedException gone) {
                // the downloader went away
            } finally {
                exchange.close();
            }
        });
        Activity screen = open(Audio498380.class).get();
        select(screen, 12);
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the download notification reports progress above zero.
        await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        int shown = progress.extras.getInt(Notification.EXTRA_PROGRESS);
        // Accepts 2,097,152 up to 3,145,727 bytes, since only 3,145,728 have been sent. The
        // maximum equals the declared length.
        assertTrue(shown >= 2 << 20 && shown < 3 << 20);
        assertEquals(5 << 20, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.CacheState.DOWNLOADING, phone.cacheService.getItem(EPISODE).state);

        // Group 13 cancels, and the state turns CANCELLED at once while the worker is still
        // blocked on the socket.
        select(screen, 13);
        phone.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, phone.cacheService.getItem(EPISODE).state);
        String path = phone.cacheService.getCachedPath(EPISODE);
        // Lets the server finish sending, so the blocked worker returns and removes its .part
        // file.
        resume.countDown();
        await(() -> !new File(path + ".part").exists());
        phone.settle();
        // A late end of the transfer must neither create the final file nor change CANCELLED.
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, phone.cacheService.getItem(EPISODE).state);
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        Activity screen = open(Audio498380.class).get();
        select(screen, 12);
        await(() -> phone.cacheService.isItemCached(EPISODE));
        File file = new File(phone.cacheService.getCachedPath(EPISODE));
        assertTrue(file.exists());

        // Group 19 deletes the file, and the item returns to READY.
        select(screen, 19);
        await(() -> !phone.cacheService.isItemCached(EPISODE));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, phone.cacheService.getItem(EPISODE).state);

        // The service ends before the delete reports back: the map it deleted from is updated.
        select(screen, 12);
        await(() -> phone.cacheService.isItemCached(EPISODE));
        select(screen, 19);
        phone.cacheService.onDestroy();
        await(() -> !file.exists());
        // getCacheMap is called on the class, not on the destroyed instance, so the check reads
        // the map that outlives the service.
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isCached(EPISODE));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavingIsSavedNextTime() throws Exception {
        open(Audio498380.class);
        phone.cacheService.setItemState(EPISODE, CacheItem.CacheState.QUEUED);
        // Sends SAVE_CACHE straight to the service. The saver it starts is run by hand below
        // instead of through settle, so the saver's report is still queued on the main looper.
        phone.cacheService.onStartCommand(new Intent("com.mivorio.dev603083.app934728.AudioCache.action.SAVE_CACHE", null, phone.app, AudioCacheService.class), 0, 1);
        // The saver writes the file; its report waits on the main looper while the item changes.
        Robolectric.setupService(AudioCacheSaver.class).onHandleIntent(shadowOf(phone.app).getNextStartedService());
        Thread.sleep(5);
        // This change comes after the saver wrote the file but before its report is handled, so
        // that save misses it.
        phone.cacheService.setItemState(EPISODE, CacheItem.CacheState.STOPPED);
        phone.settle();
        // The service's last save on its way out writes the change.
        phone.cacheService.onDestroy();
        phone.settle();
        String saved = new String(Files.readAllBytes(phone.app.getFileStreamPath("audio_cache.dat").toPath()), StandardCharsets.UTF_8);
        // The saved text is used as the failure message, so a failing run shows the file's
        // contents.
        assertTrue(saved, saved.contains("STOPPED"));
    }

    @Test
    public void aCancelWithNoExtrasIsReported() {
        // Registered before the cancel so the broadcast is caught; each entry is whatever FROM_URI
        // holds, here nothing.
        List<String> cancelled = received("com.mivorio.dev603083.app934728.FileDownloader.broadcast.CANCELLED", "com.mivorio.dev603083.app934728.extra.FROM_URI");
        FileDownloader downloader = Robolectric.setupService(FileDownloader.class);
        // A CANCEL with no extras sent to a fresh downloader must still broadcast exactly once and
        // stop the service.
        downloader.onStartCommand(new Intent("com.mivorio.dev603083.app934728.FileDownloader.action.CANCEL", null, phone.app, FileDownloader.class), 0, 1);
        // Local broadcasts are delivered through the main looper, so it is idled before counting.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, cancelled.size());
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    @Test
    public void playAndResumeUseTheCachedCopy() throws Exception {
        Activity screen = open(Audio498387.class).get();
        select(screen, 12);
        await(() -> phone.cacheService.isItemCached(EPISODE));
        DataSource cached = DataSource.toDataSource(phone.cacheService.getCachedPath(EPISODE));

        // Group 14 plays, 16 pauses and 15 resumes; both the start and the resume must open the
        // cached file.
        select(screen, 14);
        phone.settle();
        assertTrue(phone.audioService.isPlaying());
        assertEquals(cached, last(played));
        select(screen, 16);
        phone.settle();
        select(screen, 15);
        phone.settle();
        assertTrue(phone.audioService.isPlaying());
        assertEquals(cached, last(played));
    }

    @Test
    public void pauseStopAndRestartTheCurrentItemFromItsMenu() throws Exception {
        Activity screen = open(Audio498380.class).get();
        // Without a download, group 14 plays straight from the URL.
        select(screen, 14);
        phone.settle();
        assertTrue(phone.audioService.isPlaying());
        assertEquals(DataSource.toDataSource(EPISODE), last(played));

        select(screen, 16);
        phone.settle();
        assertTrue(phone.audioService.isPaused());
        // Moves both the player and the stored progress to 700 ms, so the restart below has
        // something to reset.
        phone.audioService.seekTo(700);
        phone.cacheService.setItemProgress(EPISODE, 700);
        phone.settle();
        assertEquals(700, phone.audioService.getPosition());
        // Group 18 restarts, setting both the player position and the stored progress to 0. Group
        // 17 then stops playback.
        select(screen, 18);
        phone.settle();
        assertEquals(0, phone.audioService.getPosition());
        assertEquals(0, phone.cacheService.getItem(EPISODE).progress);
        select(screen, 17);
        phone.settle();
        assertTrue(phone.audioService.isStopped());
    }

    @Test
    public void cacheMarksFollowTheFileAndThePlayer() throws Exception {
        ActivityController<Audio498380> controller = open(Audio498380.class);
        select(controller.get(), 12);
        await(() -> phone.cacheService.isItemCached(EPISODE));
        select(controller.get(), 14);
        phone.settle();
        // Sending the screen to the background and back is what brings it into sync with the cache
        // service, after which the item shows PLAYING.
        controller.pause().stop().start().resume();
        await(() -> phone.cacheService.getItem(EPISODE).state == CacheItem.CacheState.PLAYING);

        // The file goes away behind the app's back: the next sync clears the mark.
        assertTrue(new File(phone.cacheService.getCachedPath(EPISODE)).delete());
        controller.pause().stop().start().resume();
        await(() -> !phone.cacheService.isItemCached(EPISODE));
    }

    @Test
    public void cacheFileIsSavedAndLoadedOnTheNextStart() throws Exception {
        Activity screen = open(Audio498380.class).get();
        select(screen, 12);
        File saved = screen.getFileStreamPath("audio_cache.dat");
        // The file is written through the saver service, so it appears only after settling.
        await(saved::exists);
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("DOWNLOADED"));
        String path = phone.cacheService.getCachedPath(EPISODE);

        // The new process clears the static cache maps, so the entry found afterwards must have
        // come from the saved file.
        newProcess();
        open(Audio498387.class);
        assertTrue(phone.cacheService.isItemCached(EPISODE));
        assertEquals(path, phone.cacheService.getCachedPath(EPISODE));
    }

    @Test
    public void refusedTypeAndServerErrorFailWithoutAFile() throws Exception {
        open(Audio498380.class);
        List<String> errors = received("com.mivorio.dev603083.app934728.AudioCache.broadcast.ERROR", "com.mivorio.dev603083.app934728.extra.FILE");
        // An HTML page and a missing file both fail, the first because of its content type and the
        // second because of the 404.
        for (String uri : new String[] {"http://localhost:8000/7.html", "http://localhost:8000/audio/missing.ogg"}) {
            // download accepts both URLs, so the failure only shows up through the ERROR state and
            // broadcast.
            assertTrue(phone.cacheService.download(uri));
            await(() -> phone.cacheService.getItem(uri).state == CacheItem.CacheState.ERROR);
            String path = phone.cacheService.getCachedPath(uri);
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
        }
        // One ERROR broadcast per URL arrives, in request order, each naming its cause.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        assertTrue(errors.get(1), errors.get(1).contains("404"));
    }

    @Test
    public void offlineStartKeepsTheQueuedDownloadUntilOnline() throws Exception {
        File saved = new File(phone.app.getFilesDir(), "audio_cache.dat");
        // Seeds the cache file with the episode already QUEUED, as a previous process would have
        // left it.
        Files.write(saved.toPath(), ("{\"" + EPISODE + "\":{\"state\":\"QUEUED\",\"downloaded\":false,\"path\":\"\",\"progress\":0}}")
                .getBytes(StandardCharsets.UTF_8));
        ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<Audio498380> controller = open(Audio498380.class);
        select(controller.get(), 12);
        controller.pause().stop().start().resume();
        phone.settle();
        assertEquals(CacheItem.CacheState.QUEUED, phone.cacheService.getItem(EPISODE).state);
        // No FileDownloader exists, because Phone only creates one when a start intent reaches it.
        assertEquals(null, phone.downloader);

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, another foreground cycle starts the queued download.
        controller.pause().stop().start().resume();
        await(() -> phone.cacheService.isItemCached(EPISODE));
    }

    @Test
    public void perListCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        // A three-byte file that the old entry points at; the merged entry must keep this path.
        File audio = new File(phone.app.getFilesDir(), "kept.ogg");
        Files.write(audio.toPath(), new byte[] {1, 2, 3});
        // An older per-screen cache file named after the activity. Opening that screen merges it
        // into audio_cache.dat and deletes it.
        File perList = new File(phone.app.getFilesDir(), "Audio498380_cache.dat");
        Files.write(perList.toPath(), ("{\"" + EPISODE + "\":{\"state\":\"DOWNLOADED\",\"downloaded\":true,\"path\":\""
                + audio.getAbsolutePath() + "\",\"progress\":0}}").getBytes(StandardCharsets.UTF_8));
        open(Audio498380.class);
        await(() -> !perList.exists());
        assertTrue(phone.cacheService.isItemCached(EPISODE));
        assertEquals(audio.getAbsolutePath(), phone.cacheService.getCachedPath(EPISODE));
        assertNotNull(AudioCacheService.getCacheMap("audio_cache.dat"));
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(EPISODE));
    }

    /** The given extra of each local broadcast of the action that arrives from now on. */
    private List<String> received(String action, String extra) {
        // The caller keeps this list, and it fills as the main looper delivers broadcasts.
        List<String> values = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // With DEFAULT in the filter, broadcasts match whether or not they carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                values.add(intent.getStringExtra(extra));
            }
        }, filter);
        return values;
    }

    /** A new app process on the phone: the statics the earlier one left (cache maps, local broadcast receivers) are gone. */
    private void newProcess() {
        phone = new Phone();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        // Starts the screen with MAIN and LAUNCHER, so it takes the same path as a launch from the
        // home screen.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(phone.app, screen.getName());
        // The controller is returned so that tests can later cycle the screen through pause, stop,
        // start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        phone.settle();
        return controller;
    }

    /** Opens the episode row's context menu as a long press does and picks the entry of the group. */
    private void select(Activity screen, int group) {
        // Builds the row's context menu through RingtoneTest and picks the group's item; each
        // item's id is the row it belongs to.
        MenuItem item = RingtoneTest.item(RingtoneTest.contextMenu(screen, EPISODE_ROW), group);
        assertEquals(EPISODE_ROW, item.getItemId());
        screen.onContextItemSelected(item);
    }

    /** Settles the phone until the condition holds (downloads run on the downloader's own thread). */
    private void await(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 10 seconds, settling each time, because the callbacks that
        // change the condition only run when the looper is idled.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            phone.settle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    private static <T> T last(List<T> list) {
        // On an empty list this throws, failing a test in which nothing was played.
        return list.get(list.size() - 1);
    }
}
