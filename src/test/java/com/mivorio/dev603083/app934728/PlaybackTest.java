/*
 * Drives the media player from the three screens' controls and checks both the real AudioService
 * and the views. Each test gets a fresh Phone in setUp and keeps its one service, so screens
 * opened one after another in a test all command the same player and see its state. The static
 * helpers open a screen, lay out its list to reach rows, click views, select menu items and
 * advance the main looper's clock. Each of these actions ends with phone.settle(), so every check
 * runs after the phone has settled. The helpers are static and take the phone as a parameter,
 * which lets other tests call them.
 */
package com.mivorio.dev603083.app934728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.ContentServer;

/** The player jobs of the three screens, driven through their controls against the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Screens that the loop tests go through in this order on one phone, so each screen starts
     * with whatever the previous one left in the service.
     */
    static final Class<?>[] SCREENS = {Audio498380.class, Audio498387.class, Radio254670.class};
    Phone phone;
    AudioService service;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        service = phone.audioService;
    }

    /**
     * Passing -1 leaves out the AutoPlayTrack extra. Any other value is put in the launch intent,
     * so open(phone, screen, 1) makes the screen start its row 1, as
     * autoPlayTrackFromTheLaunchIntent checks.
     */
    static Activity open(Phone phone, Class<?> screen, int autoPlayTrack) throws Exception {
        Intent intent = new Intent(phone.app, screen);
        if (autoPlayTrack != -1) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
        phone.settle();
        return activity;
    }

    /**
     * The list is measured with an unspecified spec and then laid out at 1080 by 1920 so its rows
     * exist as children. getChildAt counts from the first laid-out row, so the index equals the
     * list position only while the list sits at its top.
     */
    static View row(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    static String rowTitle(Activity activity, int index) {
        return ((TextView) row(activity, index).findViewById(R.id.title_text)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(Phone phone, Activity activity, int index) throws Exception {
        row(activity, index).performClick();
        phone.settle();
    }

    static void click(Phone phone, Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        phone.settle();
    }

    static void menu(Phone phone, Activity activity, int id) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        phone.settle();
    }

    /**
     * idleFor moves the main looper's clock forward and runs the delayed tasks that fall due. For
     * example, play(phone, 1500) lets a track advance 1.5 s, enough for the elapsed time to read
     * "0:01".
     */
    static void play(Phone phone, long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        phone.settle();
    }

    /**
     * The service state, the playlist index and the screen's now-playing title must all agree. The
     * index check carries the screen's class name so a failure names the screen.
     */
    static void assertPlaying(AudioService service, int index, Activity activity, String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(activity.getClass().getName(), index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(activity, R.id.track_title));
    }

    @Test
    public void tapOnARowPlaysItAndMarksTheRow() throws Exception {
        // All screens share the service, so each tap on row 1 replaces whatever the previous
        // screen's iteration left playing.
        for (Class<?> screen : SCREENS) {
            Activity activity = open(phone, screen, -1);
            tap(phone, activity, 1);
            assertPlaying(service, 1, activity, rowTitle(activity, 1));
            assertTrue(screen.getName(), row(activity, 1).isActivated());
            assertFalse(screen.getName(), row(activity, 0).isActivated());
        }
    }

    @Test
    public void playPauseAndStopButtonsAndStopMenu() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(phone, screen, -1);
            // With nothing played yet, Play starts the first row, and the Play button is then
            // hidden while Pause takes its place.
            click(phone, activity, R.id.play);
            assertPlaying(service, 0, activity, rowTitle(activity, 0));
            assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
            click(phone, activity, R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, service.getState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            click(phone, activity, R.id.play);
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            click(phone, activity, R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
            // Play starts the track again so that the Stop menu item is checked against a playing
            // state, not an already stopped one.
            click(phone, activity, R.id.play);
            menu(phone, activity, R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        }
    }

    @Test
    public void previousAndNextMoveThePlayingTrackOrTheSelection() throws Exception {
        Activity first = open(phone, Audio498380.class, -1);
        tap(phone, first, 0);
        click(phone, first, R.id.next);
        assertPlaying(service, 1, first, "Tone B");
        click(phone, first, R.id.prev);
        assertPlaying(service, 0, first, "Tone A");
        // While another screen's list plays, the buttons only move this list's selection.
        Activity second = open(phone, Audio498387.class, -1);
        tap(phone, second, 0);
        click(phone, first, R.id.next);
        // The first screen's Next only moves its own activated row from 0 to 1. The service keeps
        // playing the second screen's index 0, "Tone C".
        assertTrue(row(first, 1).isActivated());
        assertPlaying(service, 0, second, "Tone C");
    }

    @Test
    public void seekBarWithElapsedAndTotalTimeBlinkingWhilePaused() throws Exception {
        Activity activity = open(phone, Audio498387.class, -1);
        tap(phone, activity, 0);
        // After 1.5 s of a two-second tone, the elapsed time shows whole seconds, "0:01", and the
        // total shows "0:02". The seek bar's maximum of 2000 shows that it counts milliseconds.
        play(phone, 1500);
        assertEquals("0:01", text(activity, R.id.time_current));
        assertEquals("0:02", text(activity, R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        // A user move of the bar to 0 must seek the service to 0 and reset the elapsed text at
        // once.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 0, true);
        phone.settle();
        assertEquals(0, service.getPosition());
        assertEquals("0:00", text(activity, R.id.time_current));
        for (Class<?> screen : SCREENS) {
            activity = open(phone, screen, -1);
            tap(phone, activity, 0);
            click(phone, activity, R.id.pause);
            View elapsed = activity.findViewById(R.id.time_current);
            // While paused the elapsed time blinks. It is hidden straight after the pause and
            // shown again once 500 ms have passed.
            assertEquals(View.INVISIBLE, elapsed.getVisibility());
            play(phone, 500);
            assertEquals(View.VISIBLE, elapsed.getVisibility());
            // After resuming, the elapsed time stays visible through the next 500 ms, so the
            // blinking has ended.
            click(phone, activity, R.id.play);
            play(phone, 500);
            assertEquals(View.VISIBLE, elapsed.getVisibility());
        }
        // A screen closed while paused blinks no more.
        for (Class<?> screen : SCREENS) {
            @SuppressWarnings("unchecked")
            ActivityController<Activity> closed = Robolectric.buildActivity((Class<Activity>) screen).setup();
            phone.settle();
            tap(phone, closed.get(), 0);
            click(phone, closed.get(), R.id.pause);
            View elapsed = closed.get().findViewById(R.id.time_current);
            // The visibility is read after the screen is destroyed, and 500 ms later it must be
            // unchanged, so no blink task outlives the screen.
            closed.pause().stop().destroy();
            int shown = elapsed.getVisibility();
            play(phone, 500);
            assertEquals(screen.getName(), shown, elapsed.getVisibility());
        }
    }

    @Test
    public void nowPlayingTitleFollowsTheTrackAndClearsOnStop() throws Exception {
        Activity activity = open(phone, Audio498387.class, -1);
        // Before anything plays the title shows "No track". After Stop it is empty, not "No
        // track".
        assertEquals("No track", text(activity, R.id.track_title));
        tap(phone, activity, 0);
        assertEquals("Tone C", text(activity, R.id.track_title));
        click(phone, activity, R.id.next);
        assertEquals("Tone D", text(activity, R.id.track_title));
        click(phone, activity, R.id.stop);
        assertEquals("", text(activity, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuCheckedAndKept() throws Exception {
        // The screen opens with AutoPlayTrack 1, so "Tone B" is playing before the mode buttons
        // are pressed.
        Activity activity = open(phone, Audio498380.class, 1);
        // Each press of the repeat indicator moves the mode one step, first to ONE_TRACK and then
        // to ALL_TRACKS. The options menu then shows the same mode checked.
        click(phone, activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(phone, activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_all).isChecked());
        menu(phone, activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Turning shuffle on keeps the current track, "Tone B", and playback does not stop.
        click(phone, activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Another screen opens with the kept modes checked, and its menu turns shuffle off.
        Activity other = open(phone, Audio498387.class, -1);
        Menu menu = optionsMenu(other);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        menu(phone, other, R.id.shuffle_mode_off);
        assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_off).isChecked());
    }

    /**
     * A PopupMenu only supplies an empty Menu; the play view serves as its anchor. Running the
     * screen's create and prepare callbacks on it fills in the items and their checked states as
     * they are now.
     */
    static Menu optionsMenu(Activity activity) {
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.play)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void autoPlayTrackFromTheLaunchIntent() throws Exception {
        for (Class<?> screen : SCREENS) {
            // A throwaway screen stops whatever the previous iteration left playing, so each
            // auto-play starts from a stopped service.
            click(phone, open(phone, Audio498380.class, -1), R.id.stop);
            Activity activity = open(phone, screen, 1);
            assertPlaying(service, 1, activity, rowTitle(activity, 1));
        }
    }

    @Test
    public void playingContinuesWithANotificationThatOpensTheScreen() throws Exception {
        // Opening with AutoPlayTrack 0 starts "Tone C" and puts the service in the foreground with
        // a notification titled after the track.
        Activity activity = open(phone, Audio498387.class, 0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Tone C", shadowOf(notification).getContentTitle().toString());
        // The notification's content intent must lead back to the screen that started playback.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio498387.class.getName(), opens.getComponent().getClassName());
        click(phone, activity, R.id.pause);
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayReloadsTheListTheServiceDoesNotHold() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpServer server = ContentServer.start(8000, new File("stubs/content"));
        try {
            // The owner screen's list is replaced in the service when the second screen auto-plays
            // track 0, so the owner's list must be loaded again for the download.
            Activity owner = open(phone, Audio498387.class, -1);
            open(phone, Audio498380.class, 0);
            // The URI itself would fail: the track must play from its cached copy.
            ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/audio/episode1.ogg"),
                    new IOException("not the cached copy"));
            // Context item id 2 in group 11 is the owner's "download and play" choice, called
            // directly on the owner screen.
            RoboMenuItem downloadAndPlay = new RoboMenuItem(2);
            downloadAndPlay.setGroupId(11);
            owner.onContextItemSelected(downloadAndPlay);
            // The download runs against a real HTTP server, so the loop polls up to 100 times 50
            // ms, about 5 s, until the service reports "Episode 1".
            for (int i = 0; i < 100 && !"Episode 1".equals(service.getNowPlayingText()); i++) {
                Thread.sleep(50);
                phone.settle();
            }
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertEquals("Episode 1", service.getNowPlayingText());
            // The playlist now playing is the owner's list, not the list the second screen left in
            // the service.
            assertEquals("Audio498387/playlist_934728_603083_498387", service.getPlaylist().id);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theRadioControlsBarKeepsItsFullHeight() throws Exception {
        Activity radio = open(phone, Radio254670.class, -1);
        // The controls bar is 48 dp, turned into pixels with the display density. At density 2
        // that is 96 px, which both the bar and its Stop button must keep.
        int bar = Math.round(48 * radio.getResources().getDisplayMetrics().density);
        assertEquals(bar, radio.findViewById(R.id.music_controls).getHeight());
        assertEquals(bar, radio.findViewById(R.id.stop).getHeight());
    }

    @Test
    public void controlColoursComeFromTheToolbarTheme() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(phone, screen, -1);
            View controls = activity.findViewById(R.id.music_controls);
            // Before any swatch arrives, the bar takes its background from the toolbar theme and
            // the play icon its tint filter.
            assertEquals(0xFF3F51B5, ((ColorDrawable) controls.getBackground()).getColor());
            ImageView play = activity.findViewById(R.id.play);
            assertEquals(new PorterDuffColorFilter(0xDEFFFFFF, PorterDuff.Mode.SRC_IN), play.getColorFilter());
            ((MivorioActivity) activity).onToolbarSwatchReady(0xFF112233, 0xFF445566);
            assertEquals(0xFF112233, ((ColorDrawable) controls.getBackground()).getColor());
            assertEquals(new PorterDuffColorFilter(0xFF445566, PorterDuff.Mode.SRC_IN), play.getColorFilter());
        }
    }

    @Test
    public void volumeKeysAndGoToCurrentTrack() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(phone, screen, -1);
            // The volume keys control the music stream. With nothing playing, "go to current
            // track" only shows a toast.
            assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
            menu(phone, activity, R.id.goto_current_track);
            assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        }
    }
}

