/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev603083.app934728;

import android.widget.Toast;

final class Audio498387_TrackInfoErrorTask
  implements Runnable
{
  final Audio498387 activity;

  Audio498387_TrackInfoErrorTask(Audio498387 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
