/*
 * Mutable record of one download held in AudioCacheMap; a new item is READY, has size and progress
 * 0 and an empty path, and is not cached.
 */
package com.bririvia.saifnabeel;

/**
 * One cached remote file: its state, size, download progress, local path and whether it is cached.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheState state = CacheState.READY;
    public int size;
    public int progress;
    public String filePath = "";
    public boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy, so changes to the copy never reach the map's own item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.size = size;
        item.progress = progress;
        item.filePath = filePath;
        item.cached = cached;
        return item;
    }
}
