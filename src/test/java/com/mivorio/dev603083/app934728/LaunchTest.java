/*
 * Finds the app's launcher activities and requires exactly three of them. Each screen listed in
 * PlaylistTest.EXPANDED must be one of them, and is opened through its launcher intent while the
 * content server runs. Each screen must show the expected row titles in order and write its
 * expanded playlist file. The server is stopped in finally.
 */
package com.mivorio.dev603083.app934728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import server.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each screen opens from its launcher entry and lists the rows of its own resource arrays, its
 * m3u or pls row expanded from the content server, and saves the expanded list.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    @SuppressWarnings("unchecked")
    public void launcherOpensEachScreenWithItsRowsExpanded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<String> screens = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(query, 0)) {
            screens.add(info.activityInfo.name);
        }
        // Adding or removing a launcher entry makes this count fail.
        assertEquals(3, screens.size());
        Phone phone = new Phone();
        HttpServer server = ContentServer.start(8000, new File("stubs/content"));
        try {
            // Each entry is a pair of an activity class and its expected title list, and the two
            // casts rely on that shape.
            for (Object[] screen : PlaylistTest.EXPANDED) {
                Activity activity = open(phone, screens, (Class<? extends Activity>) screen[0]);
                assertRows(activity, (List<String>) screen[1]);
                // The expanded list is saved under the simple class name, for example Audio498380
                // gives Audio498380_playlist.json.
                assertTrue(context.getFileStreamPath(activity.getClass().getSimpleName() + "_playlist.json").exists());
            }
        } finally {
            server.stop(0);
        }
    }

    private static Activity open(Phone phone, List<String> screens, Class<? extends Activity> screen) throws Exception {
        // Fails when the class has no launcher entry among those found.
        assertTrue(screens.contains(screen.getName()));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), screen.getName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        phone.settle();
        return activity;
    }

    private static void assertRows(Activity activity, List<String> titles) {
        // Every screen must have a play control.
        assertNotNull(activity.findViewById(R.id.play));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Lays the list out at 1080x1920 so its rows are created; the count check assumes every
        // expected row fits on that screen.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(titles.size(), list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_text);
            assertEquals(titles.get(i), title.getText().toString());
        }
    }
}
