/*
 * Receives a track lookup result for one item and copies it into the activity's track-info fields,
 * together with the item's title and description. It then rebuilds dialog 2 and shows it.
 */
package com.mivorio.dev603083.app934728;

final class AudioTrackInfoCallback
    implements TrackInfoCallback
{

    final Audio498380 activity;
    final AudioItem item;


    AudioTrackInfoCallback(Audio498380 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.clearPendingLookup();
        activity.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so values left from an
        // earlier item are overwritten.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // The dialog is reset after resetTrackInfoScroll, so it is rebuilt with the new fields.
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }
}
