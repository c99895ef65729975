package com.mivorio.dev603083.app934728;

import android.widget.Toast;

final class Audio498383$19
  implements Runnable
{
  final Audio498383 activity;

  Audio498383$19(Audio498383 paramAudio498383)
  {
    this.activity = paramAudio498383;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast is shown, so it does not stay open after the failure.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
