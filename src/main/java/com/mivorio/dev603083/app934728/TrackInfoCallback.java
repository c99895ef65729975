package com.mivorio.dev603083.app934728;

/**
 * Receives the result of an AssetInfoLoader or UriInfoLoader on the UI thread.
 */
interface TrackInfoCallback {
    /**
     * @param info the tags that were found; never null
     */
    void onTrackInfo(TrackInfo info);
}
