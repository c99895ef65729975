/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev603083.app934728;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    final Audio498380 activity;

    TrackInfoErrorTask(Audio498380 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
