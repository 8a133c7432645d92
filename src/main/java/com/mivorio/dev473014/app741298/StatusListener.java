/*
 * Reports each change with the entry's fromUri and its new CacheState.
 */
package com.mivorio.dev473014.app741298;

import com.mivorio.dev473014.app741298.CacheItem.CacheState;

/**
 * Told when the state of a cache entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheState status);
}
