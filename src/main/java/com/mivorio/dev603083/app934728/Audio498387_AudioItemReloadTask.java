/*
 * Runnable that shows track info for an item using only its own title and description, with
 * artist, album, year and the Shoutcast field blanked, after it removes dialog 3 and clears the
 * pending lookup.
 */
package com.mivorio.dev603083.app934728;

final class Audio498387_AudioItemReloadTask
  implements Runnable
{
  final Audio498387 activity;
  final AudioItem item;

  Audio498387_AudioItemReloadTask(Audio498387 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 2 is shown only after every field is set.
    this.activity.removeDialog(3);
    this.activity.clearPendingLookup();
    this.activity.resetTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
