package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

/**
 * One entry of an AudioCacheMap: the cached file's name, whether it is cached, and the state and
 * progress of its download.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Defaults: no file (empty name), not cached, READY, progress 0. empty() returns exactly
     * these.
     */
    String fileName = "";
    boolean cached;
    CacheStatus status = CacheStatus.READY;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Field by field; every field is a primitive, an enum or a String, so the copy shares nothing
     * that can change.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
