package com.mivorio.dev603083.app934728;

/**
 * Shows the track info dialog with just the item's own title and description, without any lookup.
 */
final class AudioItemReloadTask implements Runnable
{

    final Audio498380 audio;
    final AudioItem item;

    AudioItemReloadTask(Audio498380 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Here the dialog is reset before the fields are set, unlike AudioTrackInfoCallback.
        audio.resetTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
