/*
 * Turns a bundled asset's descriptor into a TrackInfo. doInBackground points a
 * MediaMetadataRetriever at the descriptor, readTags copies the tags, and onPostExecute hands the
 * result to the callback. A missing descriptor or a RuntimeException yields an empty TrackInfo
 * rather than null, and once the retriever is created, both it and the descriptor are released
 * whatever the outcome.
 */
package com.mivorio.dev603083.app934728;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year tags of a bundled asset.
 */
final class AssetInfoLoader extends InfoLoaderTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params.length > 0 ? params[0] : null;
        if (fd == null) {
            return new TrackInfo();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's region within the file the descriptor
            // refers to.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new TrackInfo();
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback != null) {
            // A null result is replaced by an empty TrackInfo, so the callback never receives
            // null; with no callback the result is dropped.
            callback.onTrackInfo(info != null ? info : new TrackInfo());
        }
    }

    /**
     * Copies the four tags from a retriever that has its data source set; "" when a tag is absent.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Exceptions from release are swallowed so that a failure there, inside the finally block,
     * cannot replace the value returned from doInBackground.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // ignore
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
