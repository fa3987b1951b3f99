package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

/**
 * Hears about the cache's items.
 */
public interface AudioCacheListener {
    /**
     * Called after the map's lock is released, and only when the status really changed.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
    }
}
