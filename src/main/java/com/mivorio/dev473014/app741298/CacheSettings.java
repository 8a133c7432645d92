/*
 * Static switches read by the cache: storage availability is asked of the platform on every call,
 * while the download and queue switches are compile-time constants.
 */
package com.mivorio.dev473014.app741298;

import android.os.Environment;

/**
 * The download cache's settings: whether storage can take downloads, whether downloads are
 * enabled and whether queued entries are started again.
 */
public final class CacheSettings {
    private static final boolean DOWNLOAD_ENABLED = true;
    private static final boolean QUEUE_ENABLED = true;

    private CacheSettings() {
    }

    /**
     * True when external storage, where the cache folder lives, is mounted.
     */
    public static boolean isStorageAvailable() {
        // A card mounted read-only reports MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable
        // here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True while downloaded copies are kept; a downloaded flag survives only while it is on.
     */
    public static boolean isDownloadEnabled() {
        return DOWNLOAD_ENABLED;
    }

    /**
     * True while queued entries are requested again.
     */
    public static boolean isQueueEnabled() {
        return QUEUE_ENABLED;
    }
}
