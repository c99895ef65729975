package com.mivorio.dev603083.app934728;

/**
 * Routes Shoutcast info results for one audio item back to the activity.
 */
final class AudioItemListener implements InfoLoaderListener
{
    final Audio498380 audio;
    final AudioItem item;

    AudioItemListener(Audio498380 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info)
    {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String response, int code)
    {
        // keep the response of these failures
        if (code == -3 || code == -1)
        {
            // Only codes -3 and -1 keep the response body; other error codes are dropped without
            // any effect.
            audio.lastBadHtml = response;
        }
    }
}
