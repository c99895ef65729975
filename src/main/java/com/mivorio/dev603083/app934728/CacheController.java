package com.mivorio.dev603083.app934728;

/**
 * Implemented by the service that owns the audio cache.
 */
interface CacheController {
    /**
     * Told when a cache item changes state.
     */
    interface StatusCallback {
        /**
         * Called with the item's key and its new state, which can be any CacheState value.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
