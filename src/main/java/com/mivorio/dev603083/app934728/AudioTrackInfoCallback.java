package com.mivorio.dev603083.app934728;

/**
 * Fills the track info fields from a lookup result and opens the track info dialog for one item.
 */
final class AudioTrackInfoCallback
    implements TrackInfoCallback
{

    final Audio498380 audio;
    final AudioItem item;


    AudioTrackInfoCallback(Audio498380 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before dialog 2 is shown in its place.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, since this path never fills it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        // The dialog is reset after refreshTrackInfo, so it is rebuilt with the new fields.
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }
}
