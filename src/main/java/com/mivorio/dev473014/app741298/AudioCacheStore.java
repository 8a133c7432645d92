/*
 * The operations on the download cache index: for each uri, a cached flag, a state, a progress and
 * a file path, plus path generation and one status listener. Every method takes the source uri as
 * its key except getCacheDirectory and setListener.
 */
package com.mivorio.dev473014.app741298;

import com.mivorio.dev473014.app741298.CacheItem.CacheState;

/**
 * The download cache's index, keyed by the source uri. AudioCacheMap holds it; AudioCacheService
 * forwards every call to its map.
 */
public interface AudioCacheStore {
    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    void setCached(String fromUri, boolean isCached);

    void setProgress(String fromUri, int progress);

    CacheState getStatus(String fromUri);

    void setStatus(String fromUri, CacheState status);

    void setStatusWithProgress(String fromUri, int progress, CacheState status);

    void setPath(String fromUri, String path);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String generatePath(String fromUri);

    void setListener(StatusListener listener);
}
