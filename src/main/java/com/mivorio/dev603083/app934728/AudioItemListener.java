package com.mivorio.dev603083.app934728;

/**
 * Routes Shoutcast info results for one activity item back to the activity.
 */
final class AudioItemListener implements InfoLoaderListener
{
    final Audio498380 activity;
    final AudioItem item;

    AudioItemListener(Audio498380 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // keep the URL of these failures
        if (code == -3 || code == -1)
        {
            // Only codes -3 and -1 keep the URL; other error codes are dropped without
            // any effect.
            activity.lastBadHtml = url;
        }
    }
}
