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

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each screen opens from its launcher entry and lists the rows of its own resource arrays. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensEachScreenWithItsRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<String> screens = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(query, 0)) {
            screens.add(info.activityInfo.name);
        }
        assertEquals(3, screens.size());
        Phone phone = new Phone();
        assertRows(open(phone, screens, Audio498380.class), R.array.Audio498380_track_titles);
        assertRows(open(phone, screens, Audio498387.class), R.array.Audio498387_track_titles);
        // Radio's m3u row stays one row while no server answers.
        assertRows(open(phone, screens, Radio254670.class), R.array.Radio254670_track_titles);
    }

    private static Activity open(Phone phone, List<String> screens, Class<? extends Activity> screen) throws Exception {
        assertTrue(screens.contains(screen.getName()));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), screen.getName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        phone.settle();
        return activity;
    }

    private static void assertRows(Activity activity, int titlesRes) {
        assertNotNull(activity.findViewById(R.id.play));
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        String[] titles = activity.getResources().getStringArray(titlesRes);
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_text);
            assertEquals(titles[i], title.getText().toString());
        }
    }
}
