package com.mivorio.dev603083.app934728;

final class Audio498387$18
  implements Runnable
{
  final Audio498387 activity;
  final AudioItem val$item;

  Audio498387$18(Audio498387 paramAudio498387, AudioItem paramAudioItem)
  {
    this.activity = paramAudio498387;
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
