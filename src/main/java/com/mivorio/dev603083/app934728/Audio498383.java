/*
 * Applies the outcome of a track-info lookup to the owning activity. Each helper holds the
 * activity, and all but the error task also hold the AudioItem being looked up. Shoutcast results
 * go to showTrackInfo. A tag result or a reload clears dialog 3 and the pending lookup, fills the
 * trackInfo fields and shows dialog 2. A failure only clears dialog 3 and shows a toast.
 */
package com.mivorio.dev603083.app934728;

import android.widget.Toast;

public class Audio498383 extends Audio498387 {

  static final class AudioItemListener
    implements InfoLoaderListener
  {
    final Audio498383 activity;
    final AudioItem item;

    AudioItemListener(Audio498383 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info)
    {
      this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
      // Only error codes -3 and -1 record the URL as lastBadHtml; every other error code
      // is ignored and leaves the previous value in place.
      if ((code != -3) && (code != -1))
        return;
      this.activity.lastBadHtml = url;
    }
  }

  static final class AudioTrackInfoCallback
    implements TrackInfoCallback
  {
    final Audio498383 activity;
    final AudioItem item;

    AudioTrackInfoCallback(Audio498383 activity, AudioItem item)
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
      // A null info blanks artist, album and year, so values from an earlier track are not kept.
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
      // The Shoutcast text is cleared in both branches; only the tag fields come from the info.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.resetTrackInfoScroll();
      this.activity.showingTrackInfo = true;
      this.activity.resetTrackInfoDialog();
      this.activity.showDialog(2);
    }
  }

  static final class AudioItemReloadTask
    implements Runnable
  {
    final Audio498383 activity;
    final AudioItem item;

    AudioItemReloadTask(Audio498383 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run()
    {
      this.activity.removeDialog(3);
      this.activity.clearPendingLookup();
      // No tags are read on this path: artist, album, year and Shoutcast text are all blanked,
      // leaving only the item's title and description.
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

  static final class TrackInfoErrorTask
    implements Runnable
  {
    final Audio498383 activity;

    TrackInfoErrorTask(Audio498383 activity)
    {
      this.activity = activity;
    }

    @Override
    public final void run()
    {
      this.activity.removeDialog(3);
      // Only dialog 3 is removed here; the pending lookup and the trackInfo fields keep their
      // previous values.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
