/*
 * Reads the tags of a remote audio file in the background step and passes them to the callback in
 * onPostExecute. Every path through the loader, including a missing URL, a failing retriever or a
 * null result, ends with the callback getting a TrackInfo rather than null.
 */
package com.mivorio.dev603083.app934728;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, album, artist and year tags of a remote audio file from its URL.
 */
final class UriInfoLoader extends InfoLoaderTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    UriInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Only the first parameter is read; calling with no parameters is treated the same as a
        // null URL.
        String uri = params.length > 0 ? params[0] : null;
        if (uri == null) {
            return new TrackInfo();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends no extra request headers with the remote read.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return AssetInfoLoader.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new TrackInfo();
        } finally {
            // Runs on the success path and the failure path alike, so the retriever is released
            // exactly once per load.
            AssetInfoLoader.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback != null) {
            // Turns a null result into an empty TrackInfo to keep the callback's never-null
            // promise.
            callback.onTrackInfo(info != null ? info : new TrackInfo());
        }
    }
}
