/*
 * Robolectric tests that sharing sends a plain-text ACTION_SEND intent. It is sent from a track's
 * context menu on the audio and radio screens, and from the options menu of a third screen, both
 * before and after a list row is clicked and the audio service reports playing. Each screen is
 * built through open, which lets the shared Phone settle. assertShared reads the next activity the
 * screen started.
 */
package com.mivorio.dev603083.app934728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Share a track from its context menu, or what is playing from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Phone phone = new Phone();

    @Test
    public void shareTrackFromContextMenu() throws Exception {
        Audio498380 audio = open(Audio498380.class);
        // RingtoneTest builds the context menu for list position 2 and picks item 4, the item this
        // test uses for sharing on both screens.
        audio.onContextItemSelected(RingtoneTest.item(RingtoneTest.contextMenu(audio, 2), 4));
        assertShared(audio, "Listening to Episode 1 http://localhost:8000/audio/episode1.ogg");
        Radio254670 radio = open(Radio254670.class);
        Menu menu = RingtoneTest.contextMenu(radio, 0);
        // the radio screen offers no sound settings, only sharing
        assertNull(RingtoneTest.item(menu, 2));
        radio.onContextItemSelected(RingtoneTest.item(menu, 4));
        assertShared(radio, "Listening to Live http://localhost:8000/live");
    }

    @Test
    public void shareWhatIsPlayingFromOptionsMenu() throws Exception {
        Audio498387 screen = open(Audio498387.class);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertShared(screen, "Listening to Mivorio Audio");
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView has no child rows until it is measured and laid out, so getChildAt(2)
        // would return null without these two steps.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(2).performClick();
        // Lets the playback started by the click take effect before isPlaying is checked and the
        // share text changes.
        phone.settle();
        assertTrue(phone.audioService.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertShared(screen, "Listening to Episode 1 http://localhost:8000/audio/episode1.ogg");
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        phone.settle();
        return activity;
    }

    private static void assertShared(Activity activity, String text) {
        // getNextStartedActivity removes the intent it returns from the queue, so each call checks
        // the newest share only.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
