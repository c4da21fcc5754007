/*
 * Declares the callback that AudioCacheMap.setState calls with an item's key and its new state.
 */
package com.bririvia.saifnabeel;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {
    /** Told each time an item's state changes. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
