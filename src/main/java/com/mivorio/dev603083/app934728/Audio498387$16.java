package com.mivorio.dev603083.app934728;

final class Audio498387$16
  implements InfoLoaderListener
{
  final Audio498387 activity;
  final AudioItem val$item;

  Audio498387$16(Audio498387 paramAudio498387, AudioItem paramAudioItem)
  {
    this.activity = paramAudio498387;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo paramShoutcastInfo)
  {
    this.activity.showTrackInfo(this.val$item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the returned text as lastBadHtml; every other error code
    // is ignored and leaves the previous value in place.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    this.activity.lastBadHtml = paramString;
  }
}
