/*
 * TrackInfoCallback that removes dialog 3, fills the activity's track info fields from the item's
 * title and description and from the returned artist, album and year, then shows dialog 2.
 */
package com.mivorio.dev603083.app934728;

final class Audio498387_AudioTrackInfoCallback
  implements TrackInfoCallback
{
  final Audio498387 activity;
  final AudioItem item;

  Audio498387_AudioTrackInfoCallback(Audio498387 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.clearPendingLookup();
    this.activity.trackInfoTitle = this.item.title;
    // A null info blanks artist, album and year instead of copying nulls.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.resetTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
