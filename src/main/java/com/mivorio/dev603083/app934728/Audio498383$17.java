package com.mivorio.dev603083.app934728;

final class Audio498383$17
  implements TrackInfoCallback
{
  final Audio498383 activity;
  final AudioItem val$item;

  Audio498383$17(Audio498383 paramAudio498383, AudioItem paramAudioItem)
  {
    this.activity = paramAudio498383;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is dismissed before dialog 2 is shown, so the two dialogs never appear together.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.val$item.title;
    // A null result still opens the track dialog, with the title and description taken from the
    // item and the other fields blank.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared here, so no stream info from an earlier item carries
    // over.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.val$item.description;
    this.activity.refreshTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.resetTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
