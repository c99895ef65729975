package com.mivorio.dev603083.app934728;

final class Audio498383$18
  implements Runnable
{
  final Audio498383 activity;
  final AudioItem val$item;

  Audio498383$18(Audio498383 paramAudio498383, AudioItem paramAudioItem)
  {
    this.activity = paramAudio498383;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // This path shows the same track dialog as the callback, but with only the item's title and
    // description filled in.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.resetTrackInfoDialog();
    this.activity.trackInfoTitle = this.val$item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.val$item.description;
    this.activity.refreshTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
