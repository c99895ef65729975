package com.mivorio.dev603083.app934728;

/**
 * Same behaviour as Audio498383.AudioItemListener, bound to an Audio498387 activity.
 */
final class Audio498387_AudioItemListener
  implements InfoLoaderListener
{
  final Audio498387 activity;
  final AudioItem item;

  Audio498387_AudioItemListener(Audio498387 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only error codes -3 and -1 record the URL as lastBadHtml; every other error code
    // is ignored and leaves the previous value in place.
    if ((code != -3) && (code != -1))
      return;
    this.activity.lastBadHtml = url;
  }
}
