/*
 * Starts the local content server, then opens each of this app's launcher activities in
 * Robolectric and prints what its screen shows: the title and class, each row's title and
 * description, and the now-playing text. A screen with no track_title view prints an empty
 * now-playing line. The server is stopped in the finally block, so port 8000 is freed even when a
 * screen fails to open.
 */
package com.mivorio.dev603083.app934728;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import server.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the content server stand-in, then opens each LAUNCHER
 * activity as a phone's launcher does and prints what its screen shows. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    @SuppressWarnings("unchecked")
    public void launchEachScreen() throws Exception {
        HttpServer server = ContentServer.start(8000, new File("stubs/content"));
        try {
            Phone phone = new Phone();
            // Limiting the query to this app's package keeps other apps' launcher entries out of
            // the loop.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(phone.app.getPackageName());
            for (ResolveInfo info : phone.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                // Copies the MAIN/LAUNCHER intent and names the resolved activity, the way a
                // launcher would start it.
                Intent intent = new Intent(launcher).setClassName(phone.app, info.activityInfo.name);
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
                // setup() drives the activity through to resumed. settle() then runs pending
                // looper work and started services, so list loads finish before anything is
                // printed.
                Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
                phone.settle();
                System.out.println("== " + activity.getTitle() + " (" + screen.getSimpleName() + ")");
                RecyclerView list = activity.findViewById(R.id.recycler);
                // Robolectric runs no layout pass on its own. Measuring and laying out at
                // 1080x1920 makes the RecyclerView create its rows, and getChildCount only counts
                // the rows that fit.
                list.measure(0, 0);
                list.layout(0, 0, 1080, 1920);
                for (int row = 0; row < list.getChildCount(); row++) {
                    TextView title = list.getChildAt(row).findViewById(R.id.title_text);
                    TextView description = list.getChildAt(row).findViewById(R.id.description_text);
                    System.out.println("  " + (row + 1) + ". " + title.getText() + " - " + description.getText());
                }
                TextView nowPlaying = activity.findViewById(R.id.track_title);
                System.out.println("  now playing: " + (nowPlaying == null ? "" : nowPlaying.getText()));
            }
        } finally {
            server.stop(0);
        }
    }
}
