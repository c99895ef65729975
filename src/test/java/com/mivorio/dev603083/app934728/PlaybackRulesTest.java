/*
 * Checks AudioService's rules through the screens' own taps, buttons and menus: a track ending
 * under each repeat mode, next and previous wrapping around, a track index beyond the list, player
 * errors, and auto-play when a list loads. Each test starts with a fresh Phone, whose media-info
 * provider makes every track 2000 ms long, and with Audio498380 open. Every track-end step
 * therefore uses durations measured against that 2000 ms length.
 */
package com.mivorio.dev603083.app934728;

import static com.mivorio.dev603083.app934728.PlaybackTest.assertPlaying;
import static com.mivorio.dev603083.app934728.PlaybackTest.click;
import static com.mivorio.dev603083.app934728.PlaybackTest.menu;
import static com.mivorio.dev603083.app934728.PlaybackTest.open;
import static com.mivorio.dev603083.app934728.PlaybackTest.play;
import static com.mivorio.dev603083.app934728.PlaybackTest.tap;
import static com.mivorio.dev603083.app934728.PlaybackTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService's rules as the screens meet them: track end, list ends, unknown index, errors, auto-play. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    Phone phone;
    AudioService service;
    Activity screen;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        service = phone.audioService;
        screen = open(phone, Audio498380.class, -1);
    }

    @Test
    public void trackEndWithEachRepeatMode() throws Exception {
        // Row 2 runs past its 2000 ms end, and with repeat off the next track, index 3, plays.
        tap(phone, screen, 2);
        play(phone, 2100);
        assertPlaying(service, 3, screen, "Channels");
        // Repeat off: the last track ends the playback.
        play(phone, 2100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        // Repeat single replays track 3 from its start, so after another 2100 ms the position is
        // back under 2000.
        menu(phone, screen, R.id.repeat_mode_single);
        tap(phone, screen, 3);
        play(phone, 2100);
        assertPlaying(service, 3, screen, "Channels");
        assertTrue(service.getPosition() < 2000);
        // Repeat all wraps from the last track, index 3, back to index 0 when it ends.
        menu(phone, screen, R.id.repeat_mode_all);
        play(phone, 2000);
        assertPlaying(service, 0, screen, "Tone A");
    }

    @Test
    public void previousAtTheFirstTrackAndNextAtTheLastWrapAround() throws Exception {
        tap(phone, screen, 0);
        // Previous on the first track goes to the last one, and next on the last track returns to
        // the first.
        click(phone, screen, R.id.prev);
        assertPlaying(service, 3, screen, "Channels");
        click(phone, screen, R.id.next);
        assertPlaying(service, 0, screen, "Tone A");
    }

    @Test
    public void anUnknownIndexKeepsTheCurrentTrackOrPlaysNothing() throws Exception {
        // A screen opened with index 99, beyond the list, starts nothing.
        open(phone, Audio498387.class, 99);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        tap(phone, screen, 1);
        play(phone, 1000);
        // A play intent for index 99 while track 1 plays keeps that track without restarting it,
        // since the position is still at least 1000 ms.
        phone.app.startService(new Intent(service.getPlayAction(), null, phone.app, AudioService.class)
                .putExtra("com.mivorio.dev603083.app934728.extra.TRACK_INDEX", 99));
        phone.settle();
        assertPlaying(service, 1, screen, "Tone B");
        assertTrue(service.getPosition() >= 1000);
    }

    @Test
    public void playerErrorsReachTheScreen() throws Exception {
        // Opening the episode URL throws, so the service stays stopped and the exception's message
        // replaces the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/audio/episode1.ogg"),
                new IOException("Server unreachable"));
        tap(phone, screen, 2);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Server unreachable", text(screen, R.id.track_title));
        ShadowMediaPlayer.MediaInfo dropsOut = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // An error with what 100 and extra 0 at 500 ms shows on the screen as "Playback error
        // (100, 0)" and brings back the play button.
        dropsOut.scheduleErrorAtOffset(500, 100, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> dropsOut);
        Activity radio = open(phone, Radio254670.class, -1);
        tap(phone, radio, 0);
        play(phone, 600);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Playback error (100, 0)", text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void autoPlayOfALoadedListDoesNotInterruptPlayback() throws Exception {
        // Radio's list arrives from its manager after the service is bound, so the rule applies.
        tap(phone, screen, 0);
        // Radio's request to auto-play index 1 is ignored while Tone A is playing.
        open(phone, Radio254670.class, 1);
        assertPlaying(service, 0, screen, "Tone A");
        click(phone, screen, R.id.pause);
        // Once playback is paused, the loaded list's index does start playing.
        Activity radio = open(phone, Radio254670.class, 1);
        assertPlaying(service, 1, radio, "Stations");
        click(phone, radio, R.id.pause);
        // A load asking for index 0 while Stations is paused changes nothing, so playback stays
        // paused at index 1.
        open(phone, Radio254670.class, 0);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
