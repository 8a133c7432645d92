/*
 * RemoteMetadataTask calls it at most once per run and never with null.
 */
package com.mivorio.dev473014.app741298;

/**
 * Receives the tags read by a MetadataLoader, on the main thread.
 */
public interface TrackInfoCallback {

    void onTrackInfoLoaded(TrackInfoResult result);
}
