/*
 * Holds one cache entry as public mutable fields with non-null defaults, so a new entry reads as
 * not cached, in state NONE, with empty path and name and position 0. Every unknown uri gets the
 * same EMPTY instance.
 */
package com.mivorio.dev473014.app741298;

/**
 * One entry of the download cache: whether a downloaded copy exists, its state, where the file
 * lives and the stored playback position (milliseconds).
 */
public class CacheItem {

    /**
     * The states an entry goes through. The names go out in STATUS_CHANGE broadcasts.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public String fileName = "";
    public int progress;

    /**
     * The shared entry returned for an unknown uri; callers only read it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
