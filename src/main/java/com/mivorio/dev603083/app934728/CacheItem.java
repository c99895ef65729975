package com.mivorio.dev603083.app934728;

/**
 * The cache record of one remote audio file, keyed by its URI in an AudioCacheMap.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean downloaded;
    /**
     * Starts as an empty string rather than null, so a new item's path can be read without a null
     * check.
     */
    String path = "";
    CacheState state = CacheState.NONE;
    int progress;

    /**
     * A new item in state NONE, returned for keys that are not in a map.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
