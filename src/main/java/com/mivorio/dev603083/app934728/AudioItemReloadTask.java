/*
 * Runnable that reopens the track-info display for one item using only the item's own title and
 * description. It removes dialog 3, clears any pending lookup and resets the dialog. It then
 * blanks the artist, album, year and Shoutcast fields and shows dialog 2.
 */
package com.mivorio.dev603083.app934728;

final class AudioItemReloadTask implements Runnable
{

    final Audio498380 activity;
    final AudioItem item;

    AudioItemReloadTask(Audio498380 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearPendingLookup();
        activity.resetTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
